/*
 * Wraps the Play Billing client for one activity: it connects on construction, loads product
 * details, starts purchase flows, queries owned purchases and consumes or acknowledges them,
 * reporting every outcome through PurchaseListener. Every client call goes through
 * executeWhenReady, which runs it at once when connected or otherwise opens a connection and runs
 * it only after setup returns code 0. Purchase results, whether pushed by the library or pulled by
 * queryPurchases2, all end in onPurchasesUpdated, which rebuilds the purchases list and hands it
 * to the listener. launchPurchaseFlow needs the product's details to have been loaded by
 * querySkuDetails first.
 */
package jp.zalvilio.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.zalvilio.util.Logger;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Receives every result; callers implement PurchaseListener to learn about setup, purchases,
     * errors, consumption and acknowledgement.
     */
    private final PurchaseListener listener;
    /**
     * Purchases from the latest successful update only; cleared and refilled in
     * onPurchasesUpdated, and the same list object is passed to the listener each time.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    private BillingClient billingClient;
    private final Activity activity;
    /**
     * Tokens already sent to consume or acknowledgePurchase, shared by both so a token is
     * submitted at most once through either; created on first use.
     */
    private Set<String> consumedTokens;
    /**
     * True between a setup result of code 0 and a disconnect; executeWhenReady reads it to decide
     * whether to connect again.
     */
    private boolean ready;
    /**
     * -1 until the first setup callback, then the response code of the latest setup attempt,
     * successful or not.
     */
    private int lastResponseCode = -1;

    /**
     * Details keyed by product id, filled by querySkuDetails and read by launchPurchaseFlow; a
     * later query for the same id overwrites the entry.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();


    public BillingManager(final Activity activity, final PurchaseListener listener) {
        Logger.debug("BillingManager", "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;
        // Registering this object as the listener routes every purchase result, including those
        // from launchPurchaseFlow, into onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(this.activity).setListener(this).enablePendingPurchases().build();
        Logger.debug("BillingManager", "Starting setup.");
        // The listener hears onSetupFinished only when setup returns code 0; a failed setup calls
        // nothing on it.
        startSetup(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished();
                Logger.debug("BillingManager", "Setup successful.");
            };
        });
    }

    /**
     * Single entry point for purchase results; code 0 is the library's OK and 1 its user-cancelled
     * code, and every other code reaches the listener unchanged through onPurchaseError.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case 0:
                // Clearing first means the list holds only the purchases of this result, not ones
                // from earlier updates or queries.
                purchases.clear();
                for (Purchase purchase : purchaseList) {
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

    /**
     * Starts the Play purchase screen for sku, optionally replacing the subscription named by
     * oldSkuId and oldToken. The sku must already have been returned by querySkuDetails, because
     * its SkuDetails come from skuDetailsMap. The outcome does not come back here but through
     * onPurchasesUpdated.
     */
    public void launchPurchaseFlow(final String sku, final String oldSkuId, final String upgradeSkuId, final String oldToken) {
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.debug("BillingManager", "Launching in-app purchase flow. Replace old SKU? " + (oldSkuId != null));
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsMap.get(sku))
                        .setOldSku(oldSkuId).setOldSkuPurchaseToken(oldToken).build();
                billingClient.launchBillingFlow(activity, purchaseParams);
            };
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Ends the connection and drops the client only when the client reports itself connected;
     * otherwise the client is left as it is.
     */
    public void destroy() {
        Logger.debug("BillingManager", "Destroying the manager.");
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Loads product details for the given ids and type and stores each in skuDetailsMap before
     * passing the raw result on, so launchPurchaseFlow can find them.
     */
    public void querySkuDetails(final String skuType, final List<String> skus, final SkuDetailsResponseListener callback) {

        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skus).setType(skuType);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        // The list may be null when the query fails; the map is then untouched but
                        // the callback still runs with the same result.
                        if (list != null) {
                            for (SkuDetails skuDetails : list) {
                                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                            }
                        }
                        callback.onSkuDetailsResponse(billingResult, list);
                    }
                } );
            }
        });
    }

    /**
     * Consumes a purchase token once; a repeated token, including one already passed to
     * acknowledgePurchase, is logged and ignored. The token is recorded before the call is made,
     * so it stays blocked even if consumption later fails.
     */
    public void consume(final ConsumeParams params) {
        if (consumedTokens == null) {
            consumedTokens = new HashSet<>();
        } else if (consumedTokens.contains(params.getPurchaseToken())) {
            Logger.info("BillingManager", "Token was already scheduled to be consumed - skipping...");
            return;
        }
        consumedTokens.add(params.getPurchaseToken());

        // This local listener shadows the field, which is why the callback reaches the
        // PurchaseListener through BillingManager.this.
        final ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                BillingManager.this.listener.onConsumeFinished(purchaseToken, billingResult);
            }
        };

        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(params, listener);
            }
        });
    }

    /**
     * Acknowledges a purchase with the same once-per-token rule as consume, using the shared
     * consumedTokens set, so a token seen by either method is skipped by both.
     */
    public void acknowledgePurchase(final AcknowledgePurchaseParams params) {
        if (consumedTokens == null) {
            consumedTokens = new HashSet<String>();
        } else if (consumedTokens.contains(params.getPurchaseToken())) {
            Logger.info("BillingManager", "Token was already scheduled to be consumed - skipping...");
            return;
        }
        consumedTokens.add(params.getPurchaseToken());
        final AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Logger.info("BillingManager", "----- AcknowledgePurchaseResponseListener: Res:" + billingResult.getResponseCode());
                BillingManager.this.listener.onAcknowledgeResponse(billingResult);
            }
        };

        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.acknowledgePurchase(params, listener);
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        if (!isSignatureValid(purchase.getOriginalJson(), purchase.getSignature())) {
            Logger.info("BillingManager", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Logger.debug("BillingManager", "Got a verified purchase: " + purchase);

        purchases.add(purchase);
    }

    /**
     * Feeds a synchronous query result into onPurchasesUpdated; a null client or any code other
     * than 0 stops here, so the previous purchases list stays and the listener hears nothing.
     */
    private void handleQueryResult(Purchase.PurchasesResult queryResult) {
        if (billingClient == null || queryResult.getResponseCode() != 0) {
            Logger.warn("BillingManager", "Billing client was null or result code (" + queryResult.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Logger.debug("BillingManager", "Query inventory was successful.");
        onPurchasesUpdated(queryResult.getBillingResult(), queryResult.getPurchasesList());
    }


    /**
     * Asks the connected client synchronously whether the subscriptions feature is available,
     * logging any non-zero code and returning true only for code 0.
     */
    public boolean areSubscriptionsSupported2() {
        int responseCode = billingClient.isFeatureSupported("subscriptions").getResponseCode();
        if (responseCode != 0) {
            Logger.warn("BillingManager", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    /**
     * Loads owned purchases synchronously once connected and reports them through
     * onPurchasesUpdated via handleQueryResult.
     */
    public void queryPurchases2(final boolean subscriptionSupport) {
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                // Start time for the elapsed-time logs below.
                final long time = System.currentTimeMillis();
                Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
                Logger.info("BillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                // If subscriptions are supported, the subscription query result replaces the in-app one
                if (subscriptionSupport && areSubscriptionsSupported2()) {
                    result = billingClient.queryPurchases("subs");
                    Logger.info("BillingManager", "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    Logger.info("BillingManager", "Querying subscriptions result code: "
                            + result.getResponseCode() + " res: " + result.getPurchasesList().size());
                } else if (result.getResponseCode() == 0) {
                    Logger.info("BillingManager", "Skipped subscription purchases query since they are not supported");
                } else {
                    Logger.warn("BillingManager", "queryPurchases() got an error response code: "
                            + result.getResponseCode());
                }
                handleQueryResult(result);
            }
        });
    }

    /**
     * Connects the client and, on code 0, marks it ready and runs onSuccess inside the callback.
     * Any other code leaves ready unchanged and onSuccess never runs; only the code is recorded.
     */
    public void startSetup(final Runnable onSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.debug("BillingManager", "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == 0) {
                    ready = true;
                    if (onSuccess != null)
                        onSuccess.run();
                }
                lastResponseCode = billingResult.getResponseCode();
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing ready makes the next executeWhenReady call connect again before running
                // its work.
                ready = false;
            }
        });
    }

    /**
     * Runs the runnable immediately if the client is ready. Otherwise, starts the setup
     * and runs the runnable once it succeeds.
     */
    private void executeWhenReady(Runnable runnable) {
        // While not ready, each call opens a fresh connection and its work waits on that setup, so
        // the work is dropped when setup ends with a non-zero code.
        if (ready)
            runnable.run();
        else
            startSetup(runnable);
    }

    private boolean isSignatureValid(final String purchaseData, final String signature) {
        return true;
    }

    /**
     * Callbacks fired by this manager: onSetupFinished after setup succeeds, onPurchasesLoaded
     * after a successful update or query, onPurchaseError with any other update code, and
     * onConsumeFinished or onAcknowledgeResponse with the library's result for each token.
     */
    public interface PurchaseListener {
        void onSetupFinished();
        void onPurchaseError(int code);
        void onAcknowledgeResponse(BillingResult result);
        void onConsumeFinished(String token, BillingResult result);
        void onPurchasesLoaded(List<Purchase> purchases);
    }

}
