// Stand-in for Play Billing's ProductDetails: a product the store offers (opaque here).
package com.android.billingclient.api;

public final class ProductDetails {

    ProductDetails() {
    }
}
