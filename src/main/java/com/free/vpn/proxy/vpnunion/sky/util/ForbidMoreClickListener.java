/*
 * Click listener that forwards a click to forbidMoreClick only when more than one second has
 * passed since the last forwarded click.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import android.view.View;

/**
 * 防多次点击
 */

public abstract class ForbidMoreClickListener implements View.OnClickListener {
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // A click exactly 1000 ms after the last forwarded one is still dropped.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            forbidMoreClick(v);
        }
    }

    protected abstract void forbidMoreClick(View v);
}
