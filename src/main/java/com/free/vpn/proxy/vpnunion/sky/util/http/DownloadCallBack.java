/*
 * Tells the caller that a resource download finished or failed.
 */
package com.free.vpn.proxy.vpnunion.sky.util.http;

public interface DownloadCallBack {
    void onFinish();

    void onError(String message);
}
