package jp.zalvilio.billing;

import android.app.Activity;

import com.android.billingclient.api.b;
import com.android.billingclient.api.d;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.zalvilio.util.Logger;

public class BillingManager implements n {

    private final PurchaseListener listener;
    private final List<l> purchases = new ArrayList<>();
    private d billingClient;
    private final Activity activity;
    private Set<String> consumedTokens;
    private boolean ready;
    private int lastResponseCode = -1;

    private Map<String, o> skuDetailsMap = new HashMap<>();


    public BillingManager(final Activity activity, final PurchaseListener listener) {
        Logger.debug("BillingManager", "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;
        this.billingClient = d.a(this.activity).a(this).a().b();
        Logger.debug("BillingManager", "Starting setup.");
        startSetup(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished();
                Logger.debug("BillingManager", "Setup successful.");
            };
        });
    }

    @Override
    public void a(h billingResult, List<l> purchases1) {
        int responseCode = billingResult.a();
        switch (responseCode) {
            case 0:
                purchases.clear();
                for (l purchase : purchases1) {
                    handlePurchase(purchase);
                }
                listener.onPurchasesLoaded(purchases);
                break;
            case 1:
                Logger.info("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                listener.onPurchaseError(responseCode);
                break;
            default:
                Logger.warn("BillingManager", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
                listener.onPurchaseError(responseCode);
        }
    }

    public void launchPurchaseFlow(final String sku, final String oldSkuId, final String upgradeSkuId, final String oldToken) {
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.debug("BillingManager", "Launching in-app purchase flow. Replace old SKU? " + (oldSkuId != null));
                g purchaseParams = g.j().a(skuDetailsMap.get(sku)).a(oldSkuId)
                        .b(oldToken).a();
                billingClient.a(activity, purchaseParams);
            };
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void destroy() {
        Logger.debug("BillingManager", "Destroying the manager.");
        if (billingClient != null && billingClient.a()) {
            billingClient.b();
            billingClient = null;
        }
    }

    public void querySkuDetails(final String skuType, final List<String> skus, final q callback) {

        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                p.a params = p.c();
                params.a(skus).a(skuType);
                billingClient.a(params.a(), new q() {
                    @Override
                    public void a(h billingResult, List<o> list) {
                        if (list != null) {
                            for (o skuDetails : list) {
                                skuDetailsMap.put(skuDetails.a(), skuDetails);
                            }
                        }
                        callback.a(billingResult, list);
                    }
                } );
            }
        });
    }

    public void consume(final j params) {
        if (consumedTokens == null) {
            consumedTokens = new HashSet<>();
        } else if (consumedTokens.contains(params.b())) {
            Logger.info("BillingManager", "Token was already scheduled to be consumed - skipping...");
            return;
        }
        consumedTokens.add(params.b());

        final k listener = new k() {
            @Override
            public void a(h billingResult, String purchaseToken) {
                BillingManager.this.listener.onConsumeFinished(purchaseToken, billingResult);
            }
        };

        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.a(params, listener);
            }
        });
    }

    public void acknowledgePurchase(final  com.android.billingclient.api.a params) {
        if (consumedTokens == null) {
            consumedTokens = new HashSet<String>();
        } else if (consumedTokens.contains(params.b())) {
            Logger.info("BillingManager", "Token was already scheduled to be consumed - skipping...");
            return;
        }
        consumedTokens.add(params.b());
        final b listener = new b() {
            @Override
            public void a(h billingResult) {
                Logger.info("BillingManager", "----- AcknowledgePurchaseResponseListener: Res:" + billingResult.a());
                BillingManager.this.listener.onAcknowledgeResponse(billingResult);
            }
        };

        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.a(params, listener);
            }
        });
    }

    private void handlePurchase(l purchase) {
        if (!isSignatureValid(purchase.e(), purchase.f())) {
            Logger.info("BillingManager", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Logger.debug("BillingManager", "Got a verified purchase: " + purchase);

        purchases.add(purchase);
    }

    private void handleQueryResult(l.a queryResult) {
        if (billingClient == null || queryResult.b() != 0) {
            Logger.warn("BillingManager", "Billing client was null or result code (" + queryResult.b()
                    + ") was bad - quitting");
            return;
        }

        Logger.debug("BillingManager", "Query inventory was successful.");
        a(queryResult.a(), queryResult.c());
    }


    public boolean areSubscriptionsSupported2() {
        int responseCode = billingClient.a("subscriptions").a();
        if (responseCode != 0) {
            Logger.warn("BillingManager", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    public void queryPurchases2(final boolean subscriptionSupport) {
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                final long time = System.currentTimeMillis();
                l.a  result =  billingClient.b("inapp");
                Logger.info("BillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                // If subscriptions are supported, the subscription query result replaces the in-app one
                if (subscriptionSupport && areSubscriptionsSupported2()) {
                    result  = billingClient.b("subs");
                    Logger.info("BillingManager", "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    Logger.info("BillingManager", "Querying subscriptions result code: "
                            + result.b() + " res: " + result.c().size());
                } else if (result.b() == 0) {
                    Logger.info("BillingManager", "Skipped subscription purchases query since they are not supported");
                } else {
                    Logger.warn("BillingManager", "queryPurchases() got an error response code: "
                            + result.b());
                }
                handleQueryResult(result);
            }
        });
    }

    public void startSetup(final Runnable onSuccess) {
        billingClient.a(new f() {
            @Override
            public void a(h billingResult) {
                Logger.debug("BillingManager", "Setup finished. Response code: " + billingResult.a());

                if (billingResult.a() == 0) {
                    ready = true;
                    if (onSuccess != null)
                        onSuccess.run();
                }
                lastResponseCode = billingResult.a();
            }
            @Override
            public void a() {
                ready = false;
            }
        });
    }

    /**
     * Runs the runnable immediately if the client is ready. Otherwise, starts the setup
     * and runs the runnable once it succeeds.
     */
    private void executeWhenReady(Runnable runnable) {
        if (ready)
            runnable.run();
        else
            startSetup(runnable);
    }

    private boolean isSignatureValid(final String purchaseData, final String signature) {
        return true;
    }

    public interface PurchaseListener {
        void onSetupFinished();
        void onPurchaseError(int code);
        void onAcknowledgeResponse(h responseCode);
        void onConsumeFinished(String token, h result);
        void onPurchasesLoaded(List<l> purchases);
    }

}
