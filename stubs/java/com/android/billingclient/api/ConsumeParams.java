package com.android.billingclient.api;

/** Stand-in for the billing client library (see BillingClient): what to consume. */
public class ConsumeParams {
    private final String purchaseToken;

    public ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
