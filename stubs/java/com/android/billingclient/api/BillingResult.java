// Stand-in for the Google Play Billing Library 3.x (a billing service, not rebuilt here): a response code
// (0 OK, 1 USER_CANCELED, 8 ITEM_NOT_OWNED, as BillingClient.BillingResponseCode numbers them).
package com.android.billingclient.api;

public final class BillingResult {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_NOT_OWNED = 8;

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + "}";
    }
}
