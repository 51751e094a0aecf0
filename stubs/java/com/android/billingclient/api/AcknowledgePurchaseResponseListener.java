/*
 * Receives the result of an acknowledge.
 */
package com.android.billingclient.api;

/** Stand-in for the billing client library (see BillingClient): told when an acknowledge ends. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
