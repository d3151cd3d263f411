/*
 * Plain data holder for one chat endpoint entry, with every field kept as a string.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class Chat_Item {
    public String grade;
    public String url;
    public String id;
    public String timeout;
}
