/*
 * Data holder for one API endpoint entry; priority and timeout arrive as strings, not numbers.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class Domain_Item {
    public String grade; // 优先级
    public String url;
    public String id;
    public String timeout; // 超时
}
