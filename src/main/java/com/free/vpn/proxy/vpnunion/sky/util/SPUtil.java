/*
 * Static access to the private SharedPreferences file named config. Every call looks the file up
 * through AppLoader.applicationContext, so it works only after AppLoader.onCreate has set that
 * field.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;

public class SPUtil {
    private static final String NAME = "config";

    private static SharedPreferences sp() {
        return AppLoader.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        // A missing key reads as the empty string; getInt(key) likewise reads 0.
        return getString(key, "");
    }

    public static String getString(String key, String def) {
        return sp().getString(key, def);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background, and the new value is visible to reads at once.
        sp().edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int def) {
        return sp().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return sp().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        sp().edit().remove(key).apply();
    }
}
