package com.android.billingclient.api;

/** Stand-in for the billing client library (see d): told when the client's connection is set up, or lost. */
public interface f {
    void a(h billingResult);

    void a();
}
