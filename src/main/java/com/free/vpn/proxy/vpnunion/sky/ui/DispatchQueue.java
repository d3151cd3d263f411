package com.free.vpn.proxy.vpnunion.sky.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * A named queue whose work runs on the main thread after a delay.
 */
public class DispatchQueue {
    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DispatchQueue(String name) {
        this.name = name;
    }

    public void postMainRunnable(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }
}
