/*
 * Receives the billing connection's setup result or its loss.
 */
package com.android.billingclient.api;

/** Stand-in for the billing client library (see BillingClient): told when the client's connection is set up, or lost. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
