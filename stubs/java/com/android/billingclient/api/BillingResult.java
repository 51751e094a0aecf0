package com.android.billingclient.api;

/** Stand-in for the billing client library (see BillingClient): a billing result: 0 ok, 1 user cancelled, 8 item not owned, -2 feature not supported. */
public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
