/*
 * Order-check result wrapping one UserInfo; all account fields, including times and flags, are
 * kept as raw strings.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class RXCheckOrder {

    public UserInfo userInfo;

    public class UserInfo {
        public String userInfo;
        public String uuid;
        public String name;
        public String vip_time;
        public String username;
        public String usertype;
        public String left_time;
        public String need_bind;
    }
}
