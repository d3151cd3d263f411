/*
 * Login result holding the session token and account fields; the two flag fields use the strings
 * "1" and "0".
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class RXLogin {
    
    public String left_time;
    public String vip_time;
    public String need_bind;
    public String token;
    public String usertype;
    public String user;
    public String username;
    public String uuid;
    public String is_received; // 1-收到消息 0-未收到消息
    public String is_recharge_user; // 1-充值用户 0-非充值用户
}
