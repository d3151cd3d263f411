/*
 * Keeps the API base domains and a chat URL in preferences. domains() reads the JSON array saved
 * by set_domain and falls back to the domain_list resource when nothing usable is stored;
 * get_domain then picks from that list by index.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.RXModel.Chat_Item;
import com.free.vpn.proxy.vpnunion.sky.RXModel.Domain_Item;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The API domains: the bootstrap list of the resources until the server has sent its own list.
 */
public class DomainUtil {
    private static final String KEY_DOMAIN = "key.domain_list";
    private static final String KEY_CHAT = "key.chat_url";

    private static List<String> domains() {
        List<String> list = new ArrayList<>();
        // Reread on every get_domain call, so a list saved by set_domain takes effect at once.
        String saved = SPUtil.getString(KEY_DOMAIN, "");
        if (!saved.isEmpty()) {
            try {
                JSONArray array = new JSONArray(saved);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A missing or empty value, or one the JSONArray constructor rejects, leads to the bundled
        // list.
        if (list.isEmpty()) {
            list.addAll(Arrays.asList(AppLoader.applicationContext.getResources().getStringArray(R.array.domain_list)));
        }
        return list;
    }

    /**
     * The domain at index; the caller counts up on every failure, so the index wraps round the list.
     */
    public static String get_domain(int index) {
        List<String> list = domains();
        // The index must be non-negative; with 3 domains, index 4 gives the second, since 4 % 3 =
        // 1.
        return list.get(index % list.size());
    }

    public static void set_domain(RXDomain domain) {
        // An empty or absent answer keeps the previously saved list.
        if (domain == null || domain.api == null || domain.api.isEmpty()) {
            return;
        }
        JSONArray array = new JSONArray();
        for (Domain_Item item : domain.api) {
            array.put(item.url);
        }
        SPUtil.putString(KEY_DOMAIN, array.toString());
    }

    public static void set_chat(RXDomain domain) {
        if (domain == null || domain.chat == null || domain.chat.isEmpty()) {
            return;
        }
        // Only the first chat entry is kept.
        Chat_Item item = domain.chat.get(0);
        SPUtil.putString(KEY_CHAT, item.url);
    }

    public static String get_chat() {
        // Returns the empty string until set_chat has stored a URL.
        return SPUtil.getString(KEY_CHAT, "");
    }
}
