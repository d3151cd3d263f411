/*
 * App-wide constants and mutable static state shared by screens and services: broadcast actions,
 * the action used to bind JPService, message codes, VPN state codes, and the selected and
 * connected lines. The static fields that are not final can be changed from anywhere.
 */
package com.free.vpn.proxy.vpnunion.sky.base;

import com.free.vpn.proxy.vpnunion.sky.RXModel.RXAdList;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanParentLine;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description：配置文件
 */
public class Constant {
    public static String BRAND_MARK = "sky";
    /**
     * Stays null until code elsewhere assigns it.
     */
    public static RXAdList adList;

    public static final String BROADCAST_ACTION_V2RAY_START =
            "com.free.vpn.proxy.vpnunion.sky.action.start";
    public static final String BROADCAST_ACTION_V2RAY_STOP =
            "com.free.vpn.proxy.vpnunion.sky.action.stop";
    public static final String BROADCAST_ACTION_SERVICE =
            "com.free.vpn.proxy.vpnunion.sky.action.service";

    /**
     * Set as the action of the intent AbsConnection uses to bind JPService.
     */
    public static final String SERVICE = "com.free.vpn.proxy.vpnunion.sky.SERVICE";

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_STATE_START = 3;
    public static final int MSG_STATE_STOP = 4;
    public static final int MSG_STATE_RESTART = 5;

    /**
     * Evaluated once, when this class is first loaded.
     */
    public static boolean isHuawei = Tools.isHuaWei();
    public static boolean CLICK_HOME = false;
    public static String cur_domain_http = "";

    /**
     * State codes received in AIDLCallback.stateChanged; AbsConnection treats only CONNECTED as
     * connected and calls the disconnect hook only on STOPPED.
     */
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int STOPPING = 3;
    public static final int STOPPED = 4;

    public static BeanParentLine selectLine;
    public static BeanParentLine connectedLine;

    public static boolean is_login_to_pay = false;

    /**
     * A ConcurrentHashMap, so threads can read and write it without extra locking.
     */
    public static Map<String,Integer> ping_ip_map = new ConcurrentHashMap<>();

    public static int last_set_ping_ts = 0;

    public static boolean start_daojishi = false;

}
