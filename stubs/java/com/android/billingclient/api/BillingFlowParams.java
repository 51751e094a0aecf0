package com.android.billingclient.api;

/** Stand-in for the billing client library (see BillingClient): the parameters of a purchase flow. */
public class BillingFlowParams {
    SkuDetails skuDetails;
    String oldSku;
    String oldToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        public Builder setOldSkuPurchaseToken(String oldToken) {
            params.oldToken = oldToken;
            return this;
        }

        public BillingFlowParams build() {
            // No checks here; the library's build() throws IllegalArgumentException when no
            // SkuDetails was set.
            return params;
        }
    }
}
