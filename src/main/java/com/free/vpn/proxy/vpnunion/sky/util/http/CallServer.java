/*
 * Keeps one shared NoHttp request queue and one download queue for the whole app. getInstance
 * creates the instance on first call, and the constructor builds both queues at that moment.
 * Callers pass a what of their choice with each request, and it comes back in the listener.
 * cancelRequest drops requests by the cancel sign set on each one; FLHttp sets that sign equal to
 * its what.
 */
package com.free.vpn.proxy.vpnunion.sky.util.http;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.SimpleResponseListener;

/**
 * 封装请求队列和下载队列，方便统一管理。
 */

public class CallServer {
    private static CallServer instance;

    private RequestQueue queue;
    private DownloadQueue downloadQueue;

    public static CallServer getInstance() {
        if (instance == null) {
            synchronized (CallServer.class) {
                if (instance == null) {
                    instance = new CallServer();
                }
            }
        }
        return instance;
    }

    private CallServer() {
        queue = NoHttp.newRequestQueue(5);// 设置并发数。
        downloadQueue = NoHttp.newDownloadQueue();
    }

    /**
     * 添加一个请求到请求队列。
     *
     * @param what     what.
     * @param request  请求对象{@link Request}.
     * @param callBack 结果回调对象。
     */
    public <T> void request(int what, Request<T> request, SimpleResponseListener<T> callBack) {
        queue.add(what, request, callBack);
    }

    public void downloadRequest(int what, DownloadRequest request, DownloadListener listener) {
        downloadQueue.add(what, request, listener);
    }

    /**
     * Stops only the request queue; the download queue keeps running.
     */
    public void stop() {
        queue.stop();
    }

    /**
     * 取消这个sign标记的所有请求。
     */
    public void cancelRequest(int sign) {
        queue.cancelBySign(sign);
    }
}
