// Stand-in for the Google Play Billing Library 3.x (a billing service, not rebuilt here): the details of a
// sku, made by querySkuDetailsAsync and handed back to BillingFlowParams.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + sku + ", type=" + type + "}";
    }
}
