package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the billing client library, under the short names the app calls. It reaches no
 * store and answers unpaid: a purchase flow is cancelled by the user (code 1) unless a test's own
 * call to allowPurchases(true) lets it succeed. It keeps the purchases it made for consume,
 * acknowledge and query.
 */
public class d {
    private static boolean purchasesAllowed = false;

    private final n listener;
    private final List<l> purchases = new ArrayList<>();
    private boolean connected;

    private d(n listener) {
        this.listener = listener;
    }

    /** For tests only: whether purchase flows succeed. */
    public static void allowPurchases(boolean allowed) {
        purchasesAllowed = allowed;
    }

    public static c a(Context context) {
        return new c();
    }

    public static class c {
        private n listener;

        public c a(n listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases. */
        public c a() {
            return this;
        }

        public d b() {
            return new d(listener);
        }
    }

    /** Starts the connection. */
    public void a(f stateListener) {
        connected = true;
        stateListener.a(new h(0));
    }

    public boolean a() {
        return connected;
    }

    /** Ends the connection. */
    public void b() {
        connected = false;
    }

    /** Whether a feature is supported. */
    public h a(String feature) {
        return new h("subscriptions".equals(feature) ? 0 : -2);
    }

    public void a(p params, q detailsListener) {
        List<o> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new o(sku, params.type));
        }
        detailsListener.a(new h(0), details);
    }

    /** Runs the purchase flow. */
    public h a(Activity activity, g params) {
        if (!purchasesAllowed) {
            listener.a(new h(1), null);
            return new h(1);
        }
        l purchase = new l(params.skuDetails.sku, params.skuDetails.type, UUID.randomUUID().toString());
        purchases.add(purchase);
        List<l> updated = new ArrayList<>();
        updated.add(purchase);
        listener.a(new h(0), updated);
        return new h(0);
    }

    /** The purchases of one type. */
    public l.a b(String skuType) {
        List<l> owned = new ArrayList<>();
        for (l purchase : purchases) {
            if (purchase.type.equals(skuType)) {
                owned.add(purchase);
            }
        }
        return new l.a(new h(0), owned);
    }

    /** Consumes a purchase: it is no longer owned. */
    public void a(j params, k consumeListener) {
        l purchase = owned(params.b());
        purchases.remove(purchase);
        consumeListener.a(new h(purchase != null ? 0 : 8), params.b());
    }

    /** Acknowledges a purchase. */
    public void a(a params, b acknowledgeListener) {
        acknowledgeListener.a(new h(owned(params.b()) != null ? 0 : 8));
    }

    private l owned(String token) {
        for (l purchase : purchases) {
            if (purchase.token.equals(token)) {
                return purchase;
            }
        }
        return null;
    }
}
