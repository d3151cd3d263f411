/*
 * Ad configuration: an app id plus a list of ad slots, each tied to a position and an audience
 * filter.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

import java.util.List;

public class RXAdList {

    public String app_id;

    public List<Item> list;

    public class Item {
        public String position; // 广告位
        public String param; // adid
        public int show_type; // 1 充值用户显示 2 非充值用户显示 3 全量显示
    }

}
