package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing client library (see BillingClient): told the details of the SKUs asked for. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails);
}
