/*
 * Unlock response holding a single string; the isunlock codes described inside have no field in
 * this class.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class RXUnlock {

    public String str; // 支付，跳转地址
    // isunlock  1 跳转支付 2 提示用户积分不足，积分的处理 3 提示省略某种类型；

}
