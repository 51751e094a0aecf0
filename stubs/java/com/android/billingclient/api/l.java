package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing client library (see d): one purchase. */
public class l {
    final String sku;
    final String type;
    final String token;

    l(String sku, String type, String token) {
        this.sku = sku;
        this.type = type;
        this.token = token;
    }

    /** The purchase as JSON. */
    public String e() {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}";
    }

    /** The signature of e(); the stand-in signs nothing. */
    public String f() {
        return "";
    }

    /** The purchases of one type. */
    public static class a {
        private final h result;
        private final List<l> purchases;

        a(h result, List<l> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public h a() {
            return result;
        }

        public int b() {
            return result.a();
        }

        public List<l> c() {
            return purchases;
        }
    }
}
