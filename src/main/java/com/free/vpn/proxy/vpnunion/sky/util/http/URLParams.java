/*
 * Holds one key/value pair that FLHttp adds to the request JSON; the setters return this so calls
 * can be chained.
 */
package com.free.vpn.proxy.vpnunion.sky.util.http;

public class URLParams {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public URLParams setKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public URLParams setValue(String value) {
        this.value = value;
        return this;
    }
}
