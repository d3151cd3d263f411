/*
 * Google Play Billing flow shared by all screens through one instance. Each screen registers a
 * GoogleListener keyed by its Activity. build then creates the BillingClient once, with this
 * object as purchase listener, and connects if needed. purchaseInApp moves to the UI thread,
 * queries the product and launches the purchase sheet. The store answers in onPurchasesUpdated,
 * which routes to the listener of the Activity that last started a purchase, and failures at any
 * step go through fail to the listener of the Activity involved.
 */
package com.free.vpn.proxy.vpnunion.sky.pay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play in-app purchases: connect, look up the product, launch the purchase flow, and
 * report the result to the listener registered for the screen that started it.
 */
public class GooglePayUtil implements PurchasesUpdatedListener {

    /**
     * Tells the listener which step failed: connecting, looking up the product, launching or
     * finishing a purchase, or consuming.
     */
    public enum GooglePayListenerTag {
        SETUP, QUERY, PURCHASE, CONSUME
    }

    private static GooglePayUtil instance;

    private BillingClient billingClient;
    /**
     * One listener per Activity; registering the same Activity again replaces its listener.
     */
    private final Map<Activity, GoogleListener> listeners = new HashMap<>();
    /**
     * The Activity whose listener receives onPurchasesUpdated; each new purchase attempt
     * overwrites it.
     */
    private Activity purchaseActivity;

    public static GooglePayUtil getInstance() {
        if (instance == null) {
            synchronized (GooglePayUtil.class) {
                if (instance == null) {
                    instance = new GooglePayUtil();
                }
            }
        }
        return instance;
    }

    public GooglePayUtil addOnGoogleBillingListener(Activity activity, GoogleListener listener) {
        // Screens that are gone no longer get results.
        listeners.keySet().removeIf(Activity::isDestroyed);
        listeners.put(activity, listener);
        return this;
    }

    public GooglePayUtil build(Activity activity) {
        // Built only once, on the application context, so later calls reuse the same client
        // whatever Activity they pass.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(this)
                    .build();
        }
        // Connecting is asynchronous, so a purchase started right after build may still find the
        // client not ready and fail with SETUP.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        fail(activity, GooglePayListenerTag.SETUP, billingResult.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
        return this;
    }

    /**
     * May be called from any thread; the billing work runs on the UI thread.
     */
    public void purchaseInApp(Activity activity, String productId) {
        activity.runOnUiThread(() -> startPurchase(activity, productId));
    }

    private void startPurchase(Activity activity, String productId) {
        // Every later step needs a connected client; without one the listener gets SETUP with
        // SERVICE_DISCONNECTED.
        if (billingClient == null || !billingClient.isReady()) {
            fail(activity, GooglePayListenerTag.SETUP, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            return;
        }
        // Recorded before the query so that the asynchronous purchase result can find this
        // screen's listener.
        purchaseActivity = activity;
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // An OK answer with no product still fails as QUERY and passes the OK code itself.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || productDetailsList == null || productDetailsList.isEmpty()) {
                fail(activity, GooglePayListenerTag.QUERY, billingResult.getResponseCode());
                return;
            }
            BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetailsList.get(0))
                    .build();
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productParams))
                    .build();
            // Only the first product's details are used; the purchase outcome arrives later in
            // onPurchasesUpdated.
            BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);
            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                fail(activity, GooglePayListenerTag.PURCHASE, launchResult.getResponseCode());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Activity activity = purchaseActivity;
        // A cancelled or failed purchase, or an OK answer with no purchase list, is reported as
        // PURCHASE with the store's code.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            fail(activity, GooglePayListenerTag.PURCHASE, billingResult.getResponseCode());
            return;
        }
        GoogleListener listener = listeners.get(activity);
        // Without a listener for that Activity the result is dropped.
        if (listener == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // A pending purchase is not paid yet.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                listener.onPurchaseSuccess(purchase, purchase.isAcknowledged());
            }
        }
    }

    /**
     * Needs build to have run. Only failures reach the listener; a successful consume gives no
     * callback.
     */
    public void consumeAsync(Activity activity, String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(params, (billingResult, token) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                fail(activity, GooglePayListenerTag.CONSUME, billingResult.getResponseCode());
            }
        });
    }

    private void fail(Activity activity, GooglePayListenerTag tag, int responseCode) {
        GoogleListener listener = listeners.get(activity);
        if (listener != null) {
            // initSuccess is true only when the client exists and is currently connected.
            listener.onFail(tag, responseCode, billingClient != null && billingClient.isReady());
        }
    }
}
