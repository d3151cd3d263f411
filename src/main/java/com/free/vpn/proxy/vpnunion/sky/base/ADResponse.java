package com.free.vpn.proxy.vpnunion.sky.base;

/**
 * The ad service's answer: {"code":"200","message":..,"data":..}, the same fields as the API's.
 */
public class ADResponse<T> extends Response<T> {
}
