package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing client library (see d): told of each purchase flow's result. */
public interface n {
    void a(h billingResult, List<l> purchases);
}
