/*
 * Every callback here runs synchronously inside the call, while the library reports connection
 * setup and query results asynchronously. The connection state is never checked before a query or
 * purchase, and onBillingServiceDisconnected is never called.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the billing client library. It reaches no store and answers unpaid: a purchase
 * flow is cancelled by the user (code 1) unless a test's own call to allowPurchases(true) lets it
 * succeed. It keeps the purchases it made for consume, acknowledge and query.
 */
public class BillingClient {
    private static boolean purchasesAllowed = false;

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> purchases = new ArrayList<>();
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: whether purchase flows succeed. */
    public static void allowPurchases(boolean allowed) {
        purchasesAllowed = allowed;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even without enablePendingPurchases or a listener, which the library's build()
         * rejects.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(new BillingResult(0));
    }

    public boolean isReady() {
        return connected;
    }

    public void endConnection() {
        connected = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult("subscriptions".equals(feature) ? 0 : -2);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        detailsListener.onSkuDetailsResponse(new BillingResult(0), details);
    }

    /** Runs the purchase flow. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!purchasesAllowed) {
            listener.onPurchasesUpdated(new BillingResult(1), null);
            return new BillingResult(1);
        }
        // The token is a random UUID, so consume and acknowledge find the purchase only by the
        // token returned here.
        Purchase purchase = new Purchase(params.skuDetails.sku, params.skuDetails.type, UUID.randomUUID().toString());
        purchases.add(purchase);
        List<Purchase> updated = new ArrayList<>();
        updated.add(purchase);
        listener.onPurchasesUpdated(new BillingResult(0), updated);
        return new BillingResult(0);
    }

    /** The purchases of one type. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.type.equals(skuType)) {
                owned.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(0), owned);
    }

    /** Consumes a purchase: it is no longer owned. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase purchase = owned(params.getPurchaseToken());
        purchases.remove(purchase);
        consumeListener.onConsumeResponse(new BillingResult(purchase != null ? 0 : 8), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        acknowledgeListener.onAcknowledgePurchaseResponse(new BillingResult(owned(params.getPurchaseToken()) != null ? 0 : 8));
    }

    private Purchase owned(String token) {
        for (Purchase purchase : purchases) {
            if (purchase.token.equals(token)) {
                return purchase;
            }
        }
        return null;
    }
}
