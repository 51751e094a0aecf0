package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing client library (see d): the SKUs, and their type, to ask details for. */
public class p {
    List<String> skus;
    String type;

    public static a c() {
        return new a();
    }

    public static class a {
        private final p params = new p();

        public a a(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public a a(String type) {
            params.type = type;
            return this;
        }

        public p a() {
            return params;
        }
    }
}
