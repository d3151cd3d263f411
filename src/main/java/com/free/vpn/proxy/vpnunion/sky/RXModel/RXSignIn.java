/*
 * Sign-in response whose single string field holds the returned points.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class RXSignIn {
    public String data; // 积分的返回
}
