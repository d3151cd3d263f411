/*
 * Shared string constants naming app actions for connect, disconnect, offline, user info and
 * country selection, each prefixed with the package name.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

public class Actions {
    public static final String ACTION_CONNECT = "com.free.vpn.proxy.vpnunion.sky.action.connect";
    public static final String ACTION_DISCONNECT = "com.free.vpn.proxy.vpnunion.sky.action.disconnect";
    public static final String ACTION_OFFLINE = "com.free.vpn.proxy.vpnunion.sky.action.offline";
    public static final String ACTION_USERINFO = "com.free.vpn.proxy.vpnunion.sky.action.userinfo";
    /**
     * Uses an activity segment rather than an action segment in its path.
     */
    public static final String ACTION_SELECT_COUNTRY = "com.free.vpn.proxy.vpnunion.sky.activity.selectcountry";
}
