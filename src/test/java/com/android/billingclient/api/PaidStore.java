package com.android.billingclient.api;

import org.json.JSONException;

/**
 * Test hook for the billing stand-in: makes the store confirm a purchase, or answer unpaid again.
 */
public class PaidStore {

    public static void confirm(String token, String packageName) throws JSONException {
        BillingClient.confirmedPurchase = new Purchase("{\"purchaseToken\":\"" + token + "\",\"packageName\":\""
                + packageName + "\",\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + "}", "");
    }

    public static void unpaid() {
        BillingClient.confirmedPurchase = null;
    }
}
