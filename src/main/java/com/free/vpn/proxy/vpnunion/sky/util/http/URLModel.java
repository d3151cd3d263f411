/*
 * Holds the settings of one HTTP request: a URL, a timeout and an integer request tag. Each is set
 * and read through plain getters and setters with no checks or defaults.
 */
package com.free.vpn.proxy.vpnunion.sky.util.http;

public class URLModel {
    private String url;
    private int timeout;
    private int whatRequest;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getWhatRequest() {
        return whatRequest;
    }

    public void setWhatRequest(int whatRequest) {
        this.whatRequest = whatRequest;
    }
}
