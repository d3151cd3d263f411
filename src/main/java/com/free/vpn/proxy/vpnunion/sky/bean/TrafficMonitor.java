/*
 * Shared static counters for one session. A monitor thread pushes cumulative byte totals through
 * update, a periodic caller turns them into per-second rates with updateRate, and reset clears
 * everything for a new session. update, updateRate and reset share the class lock.
 */
package com.free.vpn.proxy.vpnunion.sky.bean;

import java.util.Locale;

/**
 * Traffic figures of the current VPN session: totals fed by TrafficMonitorThread, rates (bytes
 * per second) worked out by updateRate.
 */
public class TrafficMonitor {
    public static volatile long txRate = 0;
    public static volatile long rxRate = 0;
    public static volatile long txTotal = 0;
    public static volatile long rxTotal = 0;

    private static long txLast = 0;
    private static long rxLast = 0;
    private static long timestampLast = 0;
    private static boolean dirty = true;

    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    /**
     * Below 1024 it prints plain bytes; otherwise it divides by 1024 until the value is under 1024
     * or the unit is TB, e.g. 1,500,000 gives 1464.8 KB, then 1.43 MB.
     */
    public static String formatTraffic(long n) {
        if (n < 1024) {
            return n + " B";
        }
        double size = n / 1024.0;
        int i = 0;
        while (size >= 1024 && i < UNITS.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f %s", size, UNITS[i]);
    }

    /** Returns true when the rates changed since the last call. */
    public static synchronized boolean updateRate() {
        long now = System.nanoTime() / 1000000;
        long delta = now - timestampLast;
        boolean updated = false;
        // Skipped when no millisecond has passed, which also avoids dividing by zero.
        if (delta != 0) {
            if (dirty) {
                // Bytes gained since the last rate, times 1000, over elapsed ms: 2048 bytes in 500
                // ms gives 4096 B/s.
                txRate = (txTotal - txLast) * 1000 / delta;
                rxRate = (rxTotal - rxLast) * 1000 / delta;
                txLast = txTotal;
                rxLast = rxTotal;
                dirty = false;
                updated = true;
            } else {
                // No total changed since the last call, so an idle link shows 0 instead of a stale
                // rate.
                if (txRate != 0) {
                    txRate = 0;
                    updated = true;
                }
                if (rxRate != 0) {
                    rxRate = 0;
                    updated = true;
                }
            }
            timestampLast = now;
        }
        return updated;
    }

    public static synchronized void update(long tx, long rx) {
        // dirty is set only when a total really changes, so repeating the same figures counts as
        // idle.
        if (txTotal != tx) {
            txTotal = tx;
            dirty = true;
        }
        if (rxTotal != rx) {
            rxTotal = rx;
            dirty = true;
        }
    }

    public static synchronized void reset() {
        txRate = 0;
        rxRate = 0;
        txTotal = 0;
        rxTotal = 0;
        txLast = 0;
        rxLast = 0;
        dirty = true;
    }
}
