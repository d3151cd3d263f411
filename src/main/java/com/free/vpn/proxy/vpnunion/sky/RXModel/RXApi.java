/*
 * Map of named server endpoints, each an Item holding a URL and a request timeout. The timeout
 * defaults to 8 when the payload leaves it out.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class RXApi {
    public Data data;

    public class Data {
        public Item check_order; //  检测订单
        public Item upgrade; // 升级地址
        public Item line_list; // 线路列表
        public Item service; // 专属客服地址
        public Item lang_package; // 语言包地址
        public Item register; // 注册地址
        public Item login; // 登录的地址
        public Item pay_package; //支付套餐
        public Item create_order; //创建订单
    }

    public class Item {
        public String url; // url地址
        public int timeout = 8; // 请求超时
    }
}
