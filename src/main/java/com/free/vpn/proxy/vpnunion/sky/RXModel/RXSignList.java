/*
 * Points balance plus a list of reward tasks. Both fields start non-null ("0" and an empty list),
 * so they stay usable when the payload omits them. In each task only isok is an int; the rest are
 * strings.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

import java.util.ArrayList;
import java.util.List;

public class RXSignList {
    public String userscore = "0"; // 用户积分
    public List<Item> rewardlist = new ArrayList<>();

    public class Item {
        public String timeinterval; // 间隔时间(秒)
        public String id;
        public String scroe; // 积分 100-10000
        public String adtabid; // 广告位时间
        public String channelid; // 1--oppo 2--vivo 3--xiaomi 4--huawei 5--baidu 6--honor
        public String brandid; // 品牌id
        public String setnum; // 完成任务数
        public String type; // 1-激励视频广告 2-插屏广告
        public int isok; // 是否完成 1-完成 0-未完成
    }
}
