/*
 * Keeps one process-wide list of activities so callers can finish all of them or all but one;
 * activities register with addActivity and leave with remove, and every method is static.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import android.app.Activity;

import java.util.LinkedList;

public class ActivityStack {
    private static LinkedList<Activity> linkedList = new LinkedList<>();

    public ActivityStack() {
    }

    public static void addActivity(Activity activity) {
        // Duplicates are skipped, so registering the same activity twice keeps a single entry.
        if (!linkedList.contains(activity)) {
            linkedList.add(activity);
        }

    }

    public static void remove(Activity activity) {
        if (linkedList.contains(activity)) {
            linkedList.remove(activity);
        }

    }

    public static void removeAll() {
        for(int i = 0; i < linkedList.size(); ++i) {
            linkedList.get(i).finish();
        }

        // After finishing every listed activity, the whole process exits with status 0.
        System.exit(0);
    }

    public static void removeAllExcept(Activity activity) {
        for(int i = 0; i < linkedList.size(); ++i) {
            if (linkedList.get(i) != activity) {
                linkedList.get(i).finish();
            }
        }

    }
}
