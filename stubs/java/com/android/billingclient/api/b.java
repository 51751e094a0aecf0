package com.android.billingclient.api;

/** Stand-in for the billing client library (see d): told when an acknowledge ends. */
public interface b {
    void a(h billingResult);
}
