package com.free.vpn.proxy.vpnunion.sky.base;

/**
 * The ad service's answer: {"code":"200","message":..,"data":..}.
 */
public class ADResponse<T> {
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
