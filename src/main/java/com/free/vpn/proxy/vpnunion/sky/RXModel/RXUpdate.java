/*
 * Update check result; the flags are "0" or "1" strings, and summary maps keys to text.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

import java.util.Map;

public class RXUpdate {

    public String up; // 0 不需要升级 1 需要升级
    public String force; // 1 需要提示 0 不需要提示
    public String down_load_url; // apk下载地址
    public Map<String, String> summary; // 简介
}
