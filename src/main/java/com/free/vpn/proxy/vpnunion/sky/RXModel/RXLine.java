/*
 * Line package descriptor; the language field defaults to "us" when the payload leaves it out.
 */
package com.free.vpn.proxy.vpnunion.sky.RXModel;

public class RXLine {

    public String app_lang = "us"; // 语言版本
    public String line_zip_md5; // 服务器线路md5值
    public String line_zip_url; // 服务器线路包地址
}
