/*
 * Read-only envelope: code and message stay strings, data is typed by T, and the class offers no
 * setters.
 */
package com.free.vpn.proxy.vpnunion.sky.base;

/**
 * The API's answer: {"code":"0","message":..,"data":..}.
 */
public class Response<T> {
    private String code;
    private String message;
    private T data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
