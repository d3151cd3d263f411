package com.free.vpn.proxy.vpnunion.sky.util;

import android.net.TrafficStats;
import android.os.Process;

import com.free.vpn.proxy.vpnunion.sky.bean.TrafficMonitor;

/**
 * Samples this app's traffic (the v2ray core runs in the app's own process) once a second and
 * feeds the session totals to TrafficMonitor until stopThread.
 */
public class TrafficMonitorThread extends Thread {
    private volatile boolean isRunning = true;

    public TrafficMonitorThread() {
        setDaemon(true);
    }

    public void stopThread() {
        isRunning = false;
        interrupt();
    }

    @Override
    public void run() {
        int uid = Process.myUid();
        long txStart = bytes(TrafficStats.getUidTxBytes(uid));
        long rxStart = bytes(TrafficStats.getUidRxBytes(uid));
        while (isRunning) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
            if (!isRunning) {
                break;
            }
            long tx = bytes(TrafficStats.getUidTxBytes(uid)) - txStart;
            long rx = bytes(TrafficStats.getUidRxBytes(uid)) - rxStart;
            TrafficMonitor.update(Math.max(tx, 0), Math.max(rx, 0));
        }
    }

    /** TrafficStats.UNSUPPORTED (-1) counts as 0. */
    private static long bytes(long value) {
        return value == TrafficStats.UNSUPPORTED ? 0 : value;
    }
}
