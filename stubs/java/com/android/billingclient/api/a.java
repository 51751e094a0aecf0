package com.android.billingclient.api;

/** Stand-in for the billing client library (see d): what to acknowledge. */
public class a {
    private final String purchaseToken;

    public a(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String b() {
        return purchaseToken;
    }
}
