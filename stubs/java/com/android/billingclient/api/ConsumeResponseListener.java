package com.android.billingclient.api;

/** Stand-in for the billing client library (see BillingClient): told when a consume ends. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
