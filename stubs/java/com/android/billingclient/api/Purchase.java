package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing client library (see BillingClient): one purchase. */
public class Purchase {
    final String sku;
    final String type;
    final String token;

    Purchase(String sku, String type, String token) {
        this.sku = sku;
        this.type = type;
        this.token = token;
    }

    /** The purchase as JSON. */
    public String getOriginalJson() {
        // Only productId, purchaseToken and a fixed purchaseState 0, unescaped; the library
        // returns the store's full JSON with orderId, purchaseTime and more.
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}";
    }

    /** The signature of getOriginalJson(); the stand-in signs nothing. */
    public String getSignature() {
        return "";
    }

    /** The purchases of one type. */
    public static class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public BillingResult getBillingResult() {
            return result;
        }

        public int getResponseCode() {
            return result.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
