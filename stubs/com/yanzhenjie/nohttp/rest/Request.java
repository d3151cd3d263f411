// Stand-in for NoHttp's Request: url, method, timeouts, a custom body and a cancel sign.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

public abstract class Request<T> {

    final String url;
    final RequestMethod method;
    int connectTimeout = 10000;
    int readTimeout = 10000;
    String body;
    String contentType;
    Object cancelSign;
    volatile boolean canceled;

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public Request<T> setConnectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    public Request<T> setReadTimeout(int millis) {
        readTimeout = millis;
        return this;
    }

    public void setDefineRequestBody(String body, String contentType) {
        this.body = body;
        this.contentType = contentType;
    }

    public void setCancelSign(Object sign) {
        cancelSign = sign;
    }

    /**
     * Gets only the body bytes, whereas the library's parseResponse also receives the response
     * headers.
     */
    abstract T parseResponse(byte[] body);
}
