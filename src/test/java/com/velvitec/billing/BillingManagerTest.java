/*
 * Drives BillingManager against the IabHelper used here, which answers on the main thread. Each
 * test either waits with waitUntil for BillingManager's work to finish, or idles the main looper
 * to run the posted answers. A Recorder stands in for the app's listeners and logs each callback
 * as a short tag, so the tests compare the order and content of the calls. A purchase is completed
 * only after IabHelper.payNextPurchase(); otherwise it ends with the user-cancelled answer.
 */
package com.velvitec.billing;

import static com.ixrania.main.Phone.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.ixrania.main.Phone;
import com.velvitec.billing.util.IabHelper;
import com.velvitec.billing.util.IabResult;
import com.velvitec.billing.util.Purchase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The store's billing service is on the device. BillingManager and the stand-in store keep their
 * state for the whole JVM, so no test relies on what another test left or did not leave.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * These SKUs match the product list of the IabHelper used in these tests.
     */
    static final String WEEK = "subscription_week", MONTH = "subscription_month",
            SIX_MONTH = "subscription_six_month", YEAR = "subscription_year", ISSUE = "single_issue";
    /**
     * getInstance is expected to return the same manager for the whole JVM, so purchases made in
     * one test stay visible in later ones.
     */
    private BillingManager billing;

    /** Listens as the app does and notes what it hears. */
    static class Recorder implements BillingManager.BillingPurchaseListener,
            BillingManager.BillingConsumePendingListener {
        final List<String> events = new ArrayList<>();
        IabResult last;
        public void onSetupFailed() { events.add("setupFailed"); }
        public void onSetupComplete() { events.add("setup"); }
        public void onSkuDetailsReceived() { events.add("details"); }
        /**
         * Purchase tags carry the reported purchase id and the response code. For example,
         * 'failed:null:1' is a cancelled purchase that produced no purchase.
         */
        public void onPurchaseCompleted(String id, IabResult r) { last = r; events.add("completed:" + id + ":" + r.getResponse()); }
        public void onPurchaseFailed(String id, IabResult r) { last = r; events.add("failed:" + id + ":" + r.getResponse()); }
        public void onConsumeCompleted(Purchase p, IabResult r) { events.add("consumed:" + p.getSku()); }
        public void onConsumeFailed(Purchase p, IabResult r) { events.add("consumeFailed"); }
        public void onFailedToQueryInventory() { events.add("inventoryFailed"); }
        public void onNoPendingPurchasesToConsumeFound() { events.add("none"); }
    }

    @Before
    public void putStoreOnDevice() {
        Phone.putStoreOnDevice();
        billing = BillingManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void detailsGivePricesOfSubscriptionsAndProducts() throws Exception {
        Recorder subs = new Recorder(), products = new Recorder();
        billing.requestSubscriptionDetails(Arrays.asList(WEEK, MONTH), subs);
        // Details arrive asynchronously, so the test polls until the 'details' tag appears before
        // it reads any price.
        waitUntil(() -> subs.events.contains("details"));
        billing.requestProductDetails(Arrays.asList(ISSUE, "subscription_month_archive"), products);
        waitUntil(() -> products.events.contains("details"));
        assertEquals("$1.99", billing.getPrice(WEEK));
        assertEquals("USD", billing.getCurrencyCode(MONTH));
        assertEquals("$2.99", billing.getPrice(ISSUE));
        // no test asks for this subscription's details as a subscription
        assertFalse(billing.isPriceAvailabe("subscription_month_archive"));
    }

    @Test
    public void unpaidSubscriptionFailureReachesListener() throws Exception {
        Recorder buyer = new Recorder();
        billing.purchaseSubscription(MONTH, buyer);
        // Releasing a listener that is not the current one must not drop the buyer's callback.
        billing.releasePurchaseCallback(new Recorder()); // not the current one: kept
        waitUntil(() -> !billing.isBusy());
        // The unpaid purchase ends with response 1 and no purchase id.
        assertTrue(buyer.events.contains("failed:null:1"));
        assertFalse(billing.isPurchased(MONTH));
    }

    @Test
    public void paidSubscriptionCompletesAndIsPurchased() throws Exception {
        Recorder buyer = new Recorder();
        // Without this, the purchase below would end as cancelled.
        IabHelper.payNextPurchase();
        billing.purchaseSubscription(YEAR, buyer);
        waitUntil(() -> !billing.isBusy());
        assertTrue(buyer.events.contains("completed:subscription_year:0"));
        assertTrue(billing.isPurchased(YEAR));
        Recorder later = new Recorder(); // a details request after it starts no purchase again
        billing.requestSubscriptionDetails(Arrays.asList(WEEK), later);
        waitUntil(() -> !later.events.isEmpty());
        assertEquals(Arrays.asList("details"), later.events);
    }

    @Test
    public void consumablePurchaseIsConsumed() throws Exception {
        Recorder buyer = new Recorder(), pending = new Recorder();
        IabHelper.payNextPurchase();
        billing.purchaseConsumable(ISSUE, buyer);
        waitUntil(() -> !billing.isBusy());
        assertTrue(buyer.events.contains("completed:single_issue:0"));
        // Waiting for 'setup' shows that the new inventory read has run before the single issue is
        // checked.
        billing.consumeUnconsumedAndPendingPurchases(pending); // reads the store's inventory anew
        waitUntil(() -> pending.events.contains("setup"));
        assertFalse(billing.isPurchased(ISSUE));
    }

    @Test
    public void consumePendingConsumesItemsButNotSubscriptions() throws Exception {
        Recorder none = new Recorder(), two = new Recorder();
        // Purchases owned by the store outlive earlier tests, so the store is emptied first to
        // make 'none' the expected answer.
        IabHelper.clearPurchases();
        billing.consumeUnconsumedAndPendingPurchases(none);
        // Idling the main looper runs the answers that were posted to it, so the events are
        // complete without polling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("setup", "none"), none.events);
        IabHelper.payNextPurchase();
        billing.purchaseSubscription(WEEK, new Recorder());
        waitUntil(() -> !billing.isBusy());
        IabHelper.payNextPurchase();
        billing.purchaseUnconsumable(ISSUE, new Recorder());
        waitUntil(() -> !billing.isBusy());
        billing.consumeUnconsumedAndPendingPurchases(two);
        shadowOf(Looper.getMainLooper()).idle();
        // The week subscription cannot be consumed and gives 'consumeFailed', while the single
        // issue is consumed; both are expected in this order.
        assertEquals(Arrays.asList("setup", "consumeFailed", "consumed:single_issue"), two.events);
        billing.consumeUnconsumedAndPendingPurchases(new Recorder()); // reads the store anew
        shadowOf(Looper.getMainLooper()).idle();
        // The subscription stays owned after the failed consume, while the consumed issue is no
        // longer purchased.
        assertTrue(billing.isPurchased(WEEK));
        assertFalse(billing.isPurchased(ISSUE));
    }

    @Test
    public void paidSubscriptionWithReleasedCallbackIsPurchasedUnheard() throws Exception {
        Recorder buyer = new Recorder();
        IabHelper.payNextPurchase();
        billing.purchaseSubscription(SIX_MONTH, buyer);
        // The buyer is released right after the purchase starts, before its answer is run, so the
        // buyer hears nothing while the purchase is still recorded.
        billing.releasePurchaseCallback(buyer);
        waitUntil(() -> !billing.isBusy());
        assertEquals(Collections.emptyList(), buyer.events);
        assertTrue(billing.isPurchased(SIX_MONTH));
    }
}
