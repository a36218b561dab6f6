/*
 * Checks that without a store on the device a subscription purchase fails at once: the failure
 * with response 3 is recorded before purchaseSubscription returns, so no waiting is needed. The
 * result also carries the not-supported message.
 */
package com.velvitec.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.garrolia.app.android.R;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** No store on the device: its own JVM, as BillingManager picks its path once per JVM. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerUnsupportedTest {
    @Test
    public void purchaseFailsAsNotSupported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManagerTest.Recorder buyer = new BillingManagerTest.Recorder();
        BillingManager.getInstance(activity).purchaseSubscription("subscription_week", buyer);
        assertEquals(Arrays.asList("failed:subscription_week:3"), buyer.events);
        assertTrue(buyer.last.toString().contains(activity.getString(R.string.billing_not_supported)));
    }
}
