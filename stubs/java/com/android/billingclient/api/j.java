package com.android.billingclient.api;

/** Stand-in for the billing client library (see d): what to consume. */
public class j {
    private final String purchaseToken;

    public j(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String b() {
        return purchaseToken;
    }
}
