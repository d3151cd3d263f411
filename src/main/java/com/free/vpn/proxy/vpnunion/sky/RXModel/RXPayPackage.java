/*
 * One purchasable package; price and duration are strings, so callers must parse them before doing
 * arithmetic.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class RXPayPackage {

    public String package_id; // 套餐id
    public String name; // 套餐名称
    public String money; // 套餐金额
    public String duration; // 套餐天数
    public String summary; // 套餐简介
    public String id;
}
