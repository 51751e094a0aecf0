package com.android.billingclient.api;

/** Stand-in for the billing client library (see d): told when a consume ends. */
public interface k {
    void a(h billingResult, String purchaseToken);
}
