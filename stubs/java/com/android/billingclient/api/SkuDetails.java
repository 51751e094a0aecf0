package com.android.billingclient.api;

/** Stand-in for the billing client library (see BillingClient): the details of one SKU. */
public class SkuDetails {
    final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }
}
