/*
 * Builds a v2ray JSON configuration string from a template asset. The constructor parses
 * v2ray_config.json once into rootJson. create then appends a vmess outbound for the chosen server
 * and a freedom outbound, and sets one routing rule picked by routeMode. It returns the whole tree
 * serialized. The builder helpers each return a fresh object, and create mutates rootJson in
 * place: it appends to the template's outbounds array and replaces routing.rules.
 */
package com.free.vpn.proxy.vpnunion.sky.mode;

import com.free.vpn.proxy.vpnunion.sky.util.SPUtil;
import com.free.vpn.proxy.vpnunion.sky.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2rayConfig {
  private JSONObject rootJson;


  public V2rayConfig() {
    try {
      String configJson = Utils.readTextFromAssets("v2ray_config.json");
      rootJson = new JSONObject(configJson);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * 根据routeMode生成配置：1=只有cn的IP走代理，2=所选国家的IP直连，3=私有地址直连
   */
  public String create(String ip, int port, String userId, int alertId, int routeMode) {
    try {
      // getJSONArray and getJSONObject throw JSONException if the template lacks outbounds or
      // routing; that lands in the catch below, and create returns an empty string.
      JSONArray outbounds = rootJson.getJSONArray("outbounds");
      JSONObject vmessOutbound = buildVmess(ip, port, userId, alertId);

      JSONObject routing = rootJson.getJSONObject("routing");
      JSONObject freedomOutbound = buildFreedom();
      // Freedom is appended before vmess here, the reverse of modes 2 and 3. v2ray treats the
      // first outbound as the default for unmatched traffic, so with an otherwise empty template
      // array unmatched traffic goes direct and only geoip cn addresses use the redirect (vmess)
      // tag.
      if (routeMode == 1) {
        outbounds.put(freedomOutbound);
        outbounds.put(vmessOutbound);
        routing.put("rules", buildRules(new String[] {},//domain
            new String[] { "ext:../../data/data/com.free.vpn.proxy.vpnunion.sky/files/geoip.dat:cn" },//ip
            "redirect"));

      } else if (routeMode == 2) {
        outbounds.put(vmessOutbound);
        outbounds.put(freedomOutbound);
        // The code is read from preferences under key.country, falls back to cn, and is
        // lower-cased before being appended; for example a stored US yields the entry ending
        // geoip.dat:us, routed direct.
        String countryCode = SPUtil.getString("key.country", "cn").toLowerCase();
        routing.put("rules", buildRules(new String[] {},//domain
            new String[] {
                "ext:../../data/data/com.free.vpn.proxy.vpnunion.sky/files/geoip.dat:" + countryCode },
            "direct"));
      } else if (routeMode == 3) {
        outbounds.put(vmessOutbound);
        outbounds.put(freedomOutbound);
        // Only private-range addresses are routed to the direct tag; vmess, appended ahead of
        // freedom, handles the rest.
        routing.put("rules", buildRules(new String[] {}, new String[] {
            "ext:../../data/data/com.free.vpn.proxy.vpnunion.sky/files/geoip.dat:private" },
            "direct"));
      }

      // For a routeMode other than 1 to 3 nothing is added, so the template text is returned as
      // parsed.
      return rootJson.toString();
    } catch (JSONException e) {

    }
    return "";
  }

  /**
   * Builds one vmess outbound tagged redirect with a single server and a single user, security
   * auto and mux disabled; the redirect tag is what mode 1's rule points at. Any exception from
   * put is ignored, so a partly filled object can come back.
   */
  public JSONObject buildVmess(String ip, int port, String userId, int alterid) {
    JSONObject outbound = new JSONObject();
    try {
      outbound.put("protocol", "vmess");
      outbound.put("tag", "redirect");

      JSONObject settings = new JSONObject();
      JSONArray vnext = new JSONArray();
      JSONObject vnext1 = new JSONObject();
      vnext1.put("address", ip);
      vnext1.put("port", port);
      JSONArray userList = new JSONArray();
      JSONObject user = new JSONObject();
      user.put("id", userId);
      user.put("alterId", alterid);
      user.put("security", "auto");
      userList.put(user);
      vnext1.put("users", userList);
      vnext.put(vnext1);
      settings.put("vnext", vnext);
      outbound.put("settings", settings);
      JSONObject mux = new JSONObject();
      mux.put("enabled", false);
      outbound.put("mux", mux);
    } catch (Exception e) {

    }
    return outbound;
  }

  /**
   * The direct tag set here is the target of the mode 2 and mode 3 rules.
   */
  public JSONObject buildFreedom() {
    JSONObject freedomOut = new JSONObject();
    try {
      freedomOut.put("protocol", "freedom");
      JSONObject settings = new JSONObject();
      freedomOut.put("settings", settings);
      freedomOut.put("tag", "direct");
    } catch (Exception e) {

    }
    return freedomOut;
  }

  /**
   * Returns an array holding exactly one field rule. A domain or ip list is added only when its
   * input array is non-empty, so two empty arrays yield a rule with just type and outboundTag.
   */
  public JSONArray buildRules(String[] domains, String[] ips, String outbound) {
    JSONArray rules = new JSONArray();
    try {
      JSONObject rule = new JSONObject();
      rule.put("type", "field");
      rule.put("outboundTag", outbound);
      if (domains.length > 0) {
        JSONArray domainJsonArray = new JSONArray();
        for (String domain : domains) {
          domainJsonArray.put(domain);
        }
        rule.put("domain", domainJsonArray);
      }
      if (ips.length > 0) {
        JSONArray ipJsonArray = new JSONArray();
        for (String ip : ips) {
          ipJsonArray.put(ip);
        }
        rule.put("ip", ipJsonArray);
      }
      rules.put(rule);
    } catch (JSONException e) {
    }
    return rules;
  }
}
