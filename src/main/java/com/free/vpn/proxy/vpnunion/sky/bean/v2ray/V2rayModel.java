/*
 * Holds the server values V2rayBuild copies into its proxy outbound.
 */
package com.free.vpn.proxy.vpnunion.sky.bean.v2ray;

public class V2rayModel {
    public String address;
    public int port;
    public String uuid;
    public String host;
    public String path;
    public String serverName;
}
