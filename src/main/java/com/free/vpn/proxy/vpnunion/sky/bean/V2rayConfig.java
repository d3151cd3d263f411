/*
 * Builds a V2Ray JSON configuration string from a template that the constructor reads from assets.
 * create asks buildVmess and buildFreedom for two outbounds and appends them to the template's
 * outbounds array, in an order chosen by mode. It then replaces the routing rules with the single
 * rule from buildRules, which sends one geoip set to the outbound tagged redirect or direct.
 * rootJson is the shared state, and each create call changes it in place.
 */
package com.free.vpn.proxy.vpnunion.sky.bean;

import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2rayConfig {

    /**
     * Parsed template. It stays null if the asset text is not valid JSON, and every create call
     * writes into this same object.
     */
    private JSONObject rootJson;

    public V2rayConfig() {
        try {
            String tempJson = Tools.readTextFromAssets("v2ray_config.json");
            rootJson = new JSONObject(tempJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String testConfig() {
        // Returns the asset text unchanged. The parse only checks that the text is JSON with an
        // outbounds array; on failure it prints a stack trace, and the text is still returned.
        String str_json = Tools.readTextFromAssets("test_config.json");
        try {
            new JSONObject(str_json).getJSONArray("outbounds");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str_json;
    }

    /**
     * V2Ray uses the first outbound as the default. So mode 1 sends traffic direct except cn geoip
     * addresses, which go to vmess. Modes 2 and 3 proxy by default and send the chosen country or
     * private ranges direct. Any other mode adds nothing, leaves routing as the template has it,
     * and still returns the template. A JSON error returns "".
     */
    public String create(String address, int port, String id, int alterId, int mode) {
        try {
            // This is the template's own array, so put appends to it. A second create call on the
            // same instance adds two more outbounds after the first pair.
            JSONArray outbounds = rootJson.getJSONArray("outbounds");
            JSONObject oVmess = buildVmess(address, port, id, alterId);
            JSONObject routing = rootJson.getJSONObject("routing");
            JSONObject oFreedom = buildFreedom();
            if (mode == 1) {//默认直连，cn 走代理
                outbounds.put(oFreedom);
                outbounds.put(oVmess);
                // The empty domain array makes buildRules leave out the domain key, so the rule
                // matches by IP only. Its redirect tag is the one buildVmess sets.
                JSONArray rules = buildRules(new String[]{
                        },
                        new String[]{
                                "ext:../../data/data/com.free.vpn.proxy.vpnunion.sky/files/geoip.dat:cn",
                        }, "redirect"
                );
                // put replaces whatever rules array the template had rather than adding to it.
                routing.put("rules", rules);
            } else if (mode == 2) {//默认代理，所选国家直连
                outbounds.put(oVmess);
                outbounds.put(oFreedom);
                // The country code comes from preferences, falling back to cn, and is lowercased.
                // A stored "US" gives the selector geoip.dat:us, in the same lower case as the cn
                // and private selectors in the other modes.
                String mCountryCode = SPUtil.getString("key.country", "cn");
                mCountryCode = mCountryCode.toLowerCase();
                JSONArray rules = buildRules(new String[]{
                        },
                        new String[]{
                                "ext:../../data/data/com.free.vpn.proxy.vpnunion.sky/files/geoip.dat:" + mCountryCode,
                        }, "direct"
                );
                routing.put("rules", rules);
            } else if (mode == 3) {//局域网直连
                outbounds.put(oVmess);
                outbounds.put(oFreedom);
                JSONArray rules = buildRules(new String[]{
                        },
                        new String[]{
                                "ext:../../data/data/com.free.vpn.proxy.vpnunion.sky/files/geoip.dat:private",
                        }, "direct"
                );
                routing.put("rules", rules);
            }

            // Serialises the whole template, including any outbounds and settings it already held
            // before this call.
            return rootJson.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Builds a vmess outbound with one server holding one user, and mux turned off. Its tag,
     * redirect, is what mode 1's rule points to.
     */
    public JSONObject buildVmess(String address, int port, String id, int alterId) {
        JSONObject vmess = new JSONObject();
        try {
            vmess.put("protocol", "vmess");
            vmess.put("tag", "redirect");

            JSONObject vmessSettings = new JSONObject();
            JSONArray vnext = new JSONArray();

            JSONObject server = new JSONObject();
            server.put("address", address);
            server.put("port", port);

            JSONArray users = new JSONArray();
            JSONObject user = new JSONObject();
            user.put("id", id);
            user.put("alterId", alterId);
            user.put("security", "auto");
            users.put(user);

            server.put("users", users);
            vnext.put(server);
            vmessSettings.put("vnext", vnext);
            vmess.put("settings", vmessSettings);

            JSONObject mux = new JSONObject();
            mux.put("enabled", false);
            vmess.put("mux", mux);
        } catch (Exception ignore) {
            // should not be here
        }
        return vmess;
    }

    /**
     * Builds the direct outbound with empty settings. Its tag, direct, is what the rules for modes
     * 2 and 3 point to.
     */
    public JSONObject buildFreedom() {
        JSONObject freedom = new JSONObject();
        try {
            freedom.put("protocol", "freedom");
            freedom.put("settings", new JSONObject());
            freedom.put("tag", "direct");
        } catch (Exception ignore) {
            // should not be here
        }
        return freedom;
    }

    /**
     * Returns an array holding one field-type rule. A domain or ip key is added only when its
     * input array is non-empty, so with both empty the rule has only type and outboundTag. For
     * example, ips {"a","b"} with tag direct give [{type:field, outboundTag:direct, ip:[a,b]}].
     */
    public JSONArray buildRules(String[] domains, String[] ips, String outboundTag) {
        JSONArray rules = new JSONArray();
        try {
            JSONObject tempJson = new JSONObject();
            tempJson.put("type", "field");
            tempJson.put("outboundTag", outboundTag);

            if (domains.length > 0) {
                JSONArray tempArr = new JSONArray();
                for (String item : domains) {
                    tempArr.put(item);
                }
                tempJson.put("domain", tempArr);
            }
            if (ips.length > 0) {
                JSONArray tempArr = new JSONArray();
                for (String item : ips) {
                    tempArr.put(item);
                }
                tempJson.put("ip", tempArr);
            }
            rules.put(tempJson);
        } catch (JSONException ignore) {
            // should not be here
        }
        return rules;
    }

}
