package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing client library (see BillingClient): told of each purchase flow's result. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
