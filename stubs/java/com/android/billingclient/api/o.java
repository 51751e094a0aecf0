package com.android.billingclient.api;

/** Stand-in for the billing client library (see d): the details of one SKU. */
public class o {
    final String sku;
    final String type;

    o(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String a() {
        return sku;
    }
}
