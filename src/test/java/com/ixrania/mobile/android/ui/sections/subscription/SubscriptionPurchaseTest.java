/*
 * Buys plans with payment on a Robolectric phone, using the screen helpers from
 * SubscriptionFragmentTest and a SessionService on the same application to see whether the app
 * counts the user as subscribed. setUp makes the billing service resolvable, and tearDown restores
 * the default Target after the test that turns web access on.
 */
package com.ixrania.mobile.android.ui.sections.subscription;

import static com.ixrania.main.Phone.waitUntil;
import static com.ixrania.mobile.android.ui.sections.subscription.SubscriptionFragmentTest.dialogMessage;
import static com.ixrania.mobile.android.ui.sections.subscription.SubscriptionFragmentTest.launch;
import static com.ixrania.mobile.android.ui.sections.subscription.SubscriptionFragmentTest.progressShowing;
import static com.ixrania.mobile.android.ui.sections.subscription.SubscriptionFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.garrolia.app.android.R;
import com.ixrania.core.services.SessionService;
import com.ixrania.main.MainActivity;
import com.ixrania.main.Phone;
import com.ixrania.mobile.android.ui.sections.webaccess.WebAccessFragment;
import com.ixrania.targets.Target;
import com.velvitec.billing.util.IabHelper;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Paid purchases: the stand-in store is told to take the next payment. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPurchaseTest {

    private final SessionService session = new SessionService(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Phone.putStoreOnDevice();
    }

    @After
    public void tearDown() {
        Target.setTarget(new Target());
    }

    @Test
    public void paidPurchaseThanksOffersWebAccessAndRestores() throws Exception {
        Target.setTarget(new Target() {
            @Override
            public boolean isGetWebAccessAvailable() {
                return true;
            }
        });
        Activity activity = launch(MainActivity.class);
        // Must come before the tap, so the purchase that the tap starts is the paid one.
        IabHelper.payNextPurchase();
        tap(activity, R.id.subscribe_month);
        // Waiting on the session, not on a view, ends as soon as the subscription counts; the
        // thank-you dialog and the web access screen are checked after that.
        waitUntil(session::isSubscribed);
        assertEquals(activity.getString(R.string.subscription_success), dialogMessage());
        assertEquals(WebAccessFragment.class, activity.getFragmentManager().findFragmentById(android.R.id.content).getClass());
    }

    @Test
    public void ownedPlanOffersARestoreInstead() throws Exception {
        Activity activity = launch(MainActivity.class);
        IabHelper.payNextPurchase();
        tap(activity, R.id.subscribe_week);
        waitUntil(() -> session.isSubscribed() && !progressShowing());
        // Clearing the owned products locally leaves the store still owning the week plan, so the
        // next tap meets the already-purchased case.
        session.setOwnedProducts(Set.of());

        tap(activity, R.id.subscribe_week);
        assertEquals(activity.getString(R.string.product_already_purchased_message), dialogMessage());
        // The negative button declines: the session stays unsubscribed and no progress dialog is
        // left.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(session.isSubscribed() || progressShowing());

        tap(activity, R.id.subscribe_week);
        // The positive button restores the owned plan, which marks the user subscribed again with
        // no second payNextPurchase call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> session.isSubscribed() && !progressShowing());
    }
}
