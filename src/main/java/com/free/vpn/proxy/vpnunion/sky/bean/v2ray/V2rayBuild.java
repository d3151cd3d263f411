/*
 * Produces a v2ray JSON config string from a bundled template and one server's settings. build
 * parses the asset config, appends a proxy outbound filled from a V2rayModel and then a direct
 * outbound, and for any mode other than "all" adds a rule that sends cn IPs to the direct
 * outbound.
 */
package com.free.vpn.proxy.vpnunion.sky.bean.v2ray;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2rayBuild {
    /**
     * @mode : "all" sends everything through the proxy; any other value routes cn IPs direct
     */
    public static String build(V2rayModel v2rayModel, String mode){
        // 1读取assets中文件
        String configStr = Tools.readTextFromAssets("test_config.json");

        try{
            // 2转换为jsonObject
            JSONObject configObj = new JSONObject(configStr);
            // 3获取里面的outbounds数组
            JSONArray outbounds = configObj.getJSONArray("outbounds");

            // 4配置数组
            outbounds.put(buildProxy(v2rayModel));
            outbounds.put(buildDirect());

            if (!mode.equals("all")){
                // IPIfNonMatch resolves a domain to an IP when no domain rule matches, so the
                // IP-only cn rule added below can still apply to requests made by domain.
                configObj.getJSONObject("routing").put("domainStrategy", "IPIfNonMatch");
                JSONArray rules = configObj.getJSONObject("routing").getJSONArray("rules");
                rules.put(buildRoute());
            }
            return configObj.toString();
        }catch (JSONException e){
            e.printStackTrace();
            return configStr;
        }
    }

    /**
     * Loads the outbound template from a raw resource and overwrites its server fields; any
     * exception while reading or editing is swallowed and leaves the result null.
     */
    private static JSONObject buildProxy(V2rayModel v2rayModel){
        JSONObject proxyObj = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            InputStream is = AppLoader.applicationContext.getResources().openRawResource(R.raw.outbound_proxy);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String line;
            // Lines are joined without separators, which JSON parsing tolerates because newlines
            // are only whitespace there.
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            br.close();
            isr.close();
            is.close();

            proxyObj = new JSONObject(stringBuilder.toString());

            // Only the first vnext server and its first user are filled, so the template must
            // contain them, along with wsSettings.headers and tlsSettings.
            proxyObj.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).put("address", v2rayModel.address);
            proxyObj.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).put("port", v2rayModel.port);
            proxyObj.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).put("id", v2rayModel.uuid);
            proxyObj.getJSONObject("streamSettings").getJSONObject("wsSettings").put("path", v2rayModel.path);
            proxyObj.getJSONObject("streamSettings").getJSONObject("wsSettings").getJSONObject("headers").put("host", v2rayModel.host);
            proxyObj.getJSONObject("streamSettings").getJSONObject("tlsSettings").put("serverName", v2rayModel.serverName);

        } catch (Exception e) {

        }

        return proxyObj;
    }

    /**
     * The "direct" tag must match the outboundTag set in buildRoute, or the cn rule points at no
     * outbound.
     */
    private static JSONObject buildDirect(){
        JSONObject directObj = new JSONObject();
        try{
            directObj.put("tag", "direct");
            directObj.put("protocol", "freedom");
            JSONObject obj = new JSONObject();
            obj.put("domainStrategy", "UseIP");
            obj.put("userLevel", 0);
            directObj.put("settings", obj);
        } catch (JSONException e){

        }
        return directObj;
    }

    private static JSONObject buildRoute(){
        JSONObject routeObj = new JSONObject();
        try{
            routeObj.put("type", "field");
            routeObj.put("outboundTag", "direct");

            JSONArray ips = new JSONArray();
            // Matches IPs listed under the cn entry of the geoip.dat file in the app's files
            // directory, given in the external-file form.
            ips.put("ext:../../data/data/com.free.vpn.proxy.vpnunion.sky/files/geoip.dat:cn");
            routeObj.put("ip", ips);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return routeObj;
    }
}
