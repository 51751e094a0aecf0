package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing client library (see d): told the details of the SKUs asked for. */
public interface q {
    void a(h billingResult, List<o> skuDetails);
}
