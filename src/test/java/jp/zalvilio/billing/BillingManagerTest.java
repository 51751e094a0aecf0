/*
 * Drives BillingManager with a Robolectric activity and a listener that logs every callback as a
 * string in events, so each test checks callback order with one list comparison.
 * BillingClient.allowPurchases is static and decides whether a purchase flow pays or fails. unpaid
 * resets it after each test so no test inherits it. buy queries one SKU, runs the purchase flow
 * and reads the new purchase's token from its JSON.
 */
package jp.zalvilio.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J8 in-app billing, on the billing stand-in that answers unpaid unless a test allows it. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * "setup" is always first, since construction reports onSetupFinished before any test step.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Replaced by a copy on each onPurchasesLoaded, so it holds only the latest reported list.
     */
    private List<Purchase> loaded = new ArrayList<>();
    private BillingManager billing;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = new BillingManager(activity, new BillingManager.PurchaseListener() {
            public void onSetupFinished() {
                events.add("setup");
            }

            public void onPurchaseError(int code) {
                events.add("error " + code);
            }

            public void onAcknowledgeResponse(BillingResult result) {
                events.add("acknowledged " + result.getResponseCode());
            }

            public void onConsumeFinished(String token, BillingResult result) {
                events.add("consumed " + token + " " + result.getResponseCode());
            }

            public void onPurchasesLoaded(List<Purchase> purchases) {
                loaded = new ArrayList<>(purchases);
                events.add("loaded " + purchases.size());
            }
        });
    }

    @After
    public void unpaid() {
        BillingClient.allowPurchases(false);
    }

    /**
     * Expects exactly one detail, answered with response code 0 (OK). loaded.get(0) relies on the
     * flow reporting the new purchase, which the tests see as "loaded 1" after each buy.
     */
    private String buy(String type, String sku) throws Exception {
        List<String> answered = new ArrayList<>();
        billing.querySkuDetails(type, List.of(sku), (result, details) -> {
            for (SkuDetails detail : details) {
                answered.add(result.getResponseCode() + " " + detail.getSku());
            }
        });
        assertEquals(List.of("0 " + sku), answered);
        billing.launchPurchaseFlow(sku, null, null, null);
        return new JSONObject(loaded.get(0).getOriginalJson()).getString("purchaseToken");
    }

    @Test
    public void purchaseIsConsumedOnceAndAcknowledged() throws Exception {
        assertTrue(billing.isReady());
        BillingClient.allowPurchases(true);
        String token = buy("inapp", "gems_100");
        String kept = buy("inapp", "stamina_pack");
        billing.consume(new ConsumeParams(token));
        // Consuming the same token twice leaves only one "consumed" entry with code 0, so the
        // repeat produces no callback.
        billing.consume(new ConsumeParams(token));
        billing.acknowledgePurchase(new AcknowledgePurchaseParams(kept));
        assertEquals(List.of("setup", "loaded 1", "loaded 1", "consumed " + token + " 0", "acknowledged 0"), events);
    }

    @Test
    public void unpaidFlowReportsUserCancelled() {
        billing.querySkuDetails("inapp", List.of("gems_100"), (result, details) -> { });
        // Without allowPurchases the flow reports code 1, BillingClient's USER_CANCELED.
        billing.launchPurchaseFlow("gems_100", null, null, null);
        assertEquals(List.of("setup", "error 1"), events);
    }

    @Test
    public void unknownTokenIsNotOwned() {
        billing.consume(new ConsumeParams("no-such-token"));
        // Index 1 follows "setup"; code 8 is BillingClient's ITEM_NOT_OWNED.
        assertEquals("consumed no-such-token 8", events.get(1));
    }

    @Test
    public void queryPurchasesWithAndWithoutSubscriptions() throws Exception {
        BillingClient.allowPurchases(true);
        String gems = buy("inapp", "gems_100");
        String vip = buy("subs", "vip_month");
        // With true, only the subscription comes back; with false, only the in-app purchase does.
        billing.queryPurchases2(true);
        assertEquals(1, loaded.size());
        assertEquals(vip, new JSONObject(loaded.get(0).getOriginalJson()).getString("purchaseToken"));
        billing.queryPurchases2(false);
        assertEquals(1, loaded.size());
        assertEquals(gems, new JSONObject(loaded.get(0).getOriginalJson()).getString("purchaseToken"));
    }
}
