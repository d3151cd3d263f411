/*
 * Turns a numeric request type into a URLModel and supplies the fields every API call carries.
 * Types below 1000 get a fixed base address with an 8 second timeout. Other types are looked up by
 * name, through getKeyByWhat, in a JSON map stored in preferences under key.urls, and yield null
 * when absent. baseParams gathers the token, app and device data and a hashed device id. The two
 * MD5 helpers return lowercase hex digests.
 */
package com.free.vpn.proxy.vpnunion.sky.util.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPUtils {


    public static URLModel getModel(int what) {
        return createURLModel(what);
    }

    private static URLModel createBaseModel(int what) {
        URLModel model = new URLModel();
        // Timeouts are held in milliseconds, so 8 * 1000 is 8 seconds.
        model.setTimeout(8 * 1000);
        model.setWhatRequest(what);
        model.setUrl("http://api.service-host.example/a/config/api_url_.php");
        return model;
    }

    private static URLModel createURLModel(int what) {
        URLModel model = null;
        // Types below 1000 never read the stored map, so they resolve even when it is empty or
        // malformed.
        if (what < 1000) {
            return createBaseModel(what);
        }
        String str = SPUtil.getString("key.urls", "");
        try {
            // An empty or malformed stored string throws JSONException here, and the method
            // returns null.
            JSONObject o = new JSONObject(str);
            String key = getKeyByWhat(what);
            if (o.has(key)) {
                JSONObject data = o.getJSONObject(key);
                model = new URLModel();
                // The stored timeout is a string of seconds, so "10" becomes 10000 ms. A
                // non-numeric value throws NumberFormatException, which this catch does not
                // handle.
                model.setTimeout(Integer.parseInt(data.getString("timeout")) * 1000);
                model.setWhatRequest(what);
                model.setUrl(data.getString("url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }

    public static JSONObject baseParams() {
        // Returns null if userinfo is not valid JSON or any put fails.
        JSONObject jsonObject = null;
        try {
            String userinfo = SPUtil.getString("userinfo", "");
            String token = "";
            if (!userinfo.isEmpty()) {
                JSONObject info = new JSONObject(userinfo);
                // With no stored userinfo, or no token in it, TOKEN is sent empty.
                token = info.optString("token");
            }
            PackageInfo pinfo = Utils.getPackageInfo();

            jsonObject = new JSONObject();
            jsonObject.put("SYSTEMID", "2");
            jsonObject.put("BRANDID", 21);
            jsonObject.put("CHANNELID", "HMS-Global");
            jsonObject.put("TOKEN", token);
            jsonObject.put("appversion", pinfo.versionCode);
            jsonObject.put("sysversion", android.os.Build.VERSION.RELEASE);
            jsonObject.put("equipmentid", getUniqueId(AppLoader.applicationContext));
            jsonObject.put("device", android.os.Build.MODEL);
            // The language defaults to CN here and is lowercased, so the server receives, for
            // example, "cn".
            jsonObject.put("LANG", SPUtil.getString("key.language", "CN").toLowerCase());
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

    public static String getUniqueId(Context context) {
        // Joins ANDROID_ID with the build serial and hashes the result into a 32-character hex id.
        // If MD5 is unavailable, the raw joined string is returned instead.
        String idstr = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
        try {
            return toMD5(idstr);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return idstr;
    }

    /**
     * Hashes the bytes in the platform default charset, while md5 below uses UTF-8. Both give 32
     * lowercase hex characters for the 16-byte digest.
     */
    private static String toMD5(String text) throws NoSuchAlgorithmException {
        //获取摘要器 MessageDigest
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        //通过摘要器对字符串的二进制字节数组进行hash计算
        byte[] digest = messageDigest.digest(text.getBytes());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            //循环每个字符 将计算结果转化为正整数;
            int digestInt = digest[i] & 0xff;
            //将10进制转化为较短的16进制
            String hexString = Integer.toHexString(digestInt);
            //转化结果如果是个位数会省略0,因此判断并补0
            if (hexString.length() < 2) {
                sb.append(0);
            }
            //将循环结果添加到缓冲区
            sb.append(hexString);
        }
        //返回整个结果
        return sb.toString();
    }


    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes("UTF-8"));
            byte[] hash = digest.digest();
            int len = hash.length;
            // The capacity len << 1 gives two hex characters per byte, which is 32 for MD5.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                int value = hash[i] & 0xff;
                // Values below 16 print as a single hex digit, so a byte of 5 is padded to "05".
                if (value < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(value));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * Maps a request type to its name in the stored address map. Both 1003 and 1014 map to the
     * same name, and unknown types return an empty string.
     */
    private static String getKeyByWhat(int what) {
        String key = "";
        switch (what) {

            case 1003:
                key = "lang_package";
                break;
            case 1011:
                key = "login";
                break;
            case 1012:
                key = "free_login";
                break;
            case 1010:
                key = "reg";
                break;
            case 1013:
                key = "ip_info";
                break;
            case 1015:
                key = "fee_line";
                break;
            case 1016:
                key = "time_package_list";
                break;
            case 1017:
                key = "guge_create_pay";
                break;
            case 1018:
                key = "guge_check_pay";
                break;
            case 1002:
                key = "line";
                break;
            case 1005:
                key = "update_app";
                break;
            case 1004:
                key = "lang";
                break;
            case 1014:
                key = "lang_package";
                break;
        }
        return key;
    }
}
