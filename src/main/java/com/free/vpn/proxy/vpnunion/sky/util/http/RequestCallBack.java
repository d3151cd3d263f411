/*
 * Receives a request's outcome, tagged with the what code the caller passed.
 */
package com.free.vpn.proxy.vpnunion.sky.util.http;

public interface RequestCallBack {
    void requestSuccess(int what, String response_str);

    void requestFailed(int what, String response_str);
}
