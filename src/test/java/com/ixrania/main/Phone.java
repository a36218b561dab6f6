/*
 * Shared setup for Robolectric runs: one call makes the store's billing service resolvable for the
 * app, and the other polls a condition while draining the main thread's queue.
 */
package com.ixrania.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The host's part of the Robolectric phone, for the start and the tests. */
public class Phone {

    /** As on a phone with the store: its billing service answers the bind intent. */
    public static void putStoreOnDevice() {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // IfNotPresent lets repeated setUp calls register the same component without duplicates;
        // the intent filter is what lets a bind by that action find it.
        packageManager.addServiceIfNotPresent(store);
        packageManager.addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    }

    /** Runs the main thread's posts until the condition holds; work on other threads may take a while. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds of sleep; the condition is checked
        // first, so one that is already true returns without idling the looper.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout surfaces as an AssertionError that fails the calling test.
        assertTrue(condition.getAsBoolean());
    }
}
