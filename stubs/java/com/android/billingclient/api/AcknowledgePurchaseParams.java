/*
 * Built here with a public constructor; the library's class is made through
 * newBuilder().setPurchaseToken(...).build().
 */
package com.android.billingclient.api;

/** Stand-in for the billing client library (see BillingClient): what to acknowledge. */
public class AcknowledgePurchaseParams {
    private final String purchaseToken;

    public AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
