package com.android.billingclient.api;

/** Stand-in for the billing client library (see d): the parameters of a purchase flow. */
public class g {
    o skuDetails;
    String oldSku;
    String oldToken;

    public static a j() {
        return new a();
    }

    public static class a {
        private final g params = new g();

        public a a(o skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public a a(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        public a b(String oldToken) {
            params.oldToken = oldToken;
            return this;
        }

        public g a() {
            return params;
        }
    }
}
