/*
 * Status of one line group for the user; isunlock is the only int field, and the rest are strings.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class RXUserLine {

    public String line_group_id; // 线路分组
    public String line_group_status; // 0-免费 1-VIP 2-钻石
    public String unlock_time; // 1-限时解锁 0-永久解锁 （免费分组都是永久解锁）
    public String line_group_type; // 0-中国大陆 1-全球
    public String line_group_score; // 线路所值钻石积分
    public int isunlock; // 是否已解锁 1-解锁 0-没有解锁
}
