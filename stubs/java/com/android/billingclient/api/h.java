package com.android.billingclient.api;

/** Stand-in for the billing client library (see d): a billing result: 0 ok, 1 user cancelled, 8 item not owned, -2 feature not supported. */
public class h {
    private final int responseCode;

    public h(int responseCode) {
        this.responseCode = responseCode;
    }

    public int a() {
        return responseCode;
    }
}
