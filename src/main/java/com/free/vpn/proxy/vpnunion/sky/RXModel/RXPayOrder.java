/*
 * Result of creating an order, carrying only its order number.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class RXPayOrder {
    public String order_no; // 订单id
}
