package com.free.vpn.proxy.vpnunion.sky.pay;

import com.android.billingclient.api.Purchase;

/**
 * Results of {@link GooglePayUtil} for one screen, delivered on the main thread.
 */
public abstract class GoogleListener {

    /**
     * A purchase the store reports as paid.
     */
    public void onPurchaseSuccess(Purchase purchase, boolean acknowledged) {
    }

    /**
     * A billing step failed; responseCode is the store's code, initSuccess whether the client is connected.
     */
    public void onFail(GooglePayUtil.GooglePayListenerTag tag, int responseCode, boolean initSuccess) {
    }
}
