/*
 * Checks the subscription screen of MainActivity when the device has no store. No price arrives,
 * so only the progress bar shows, and tapping the week button gives the not-supported dialog. It
 * also checks that a year button without a price stays hidden, unless the Target says the year is
 * sold only on the web. The view helpers come from SubscriptionFragmentTest.
 */
package com.ixrania.mobile.android.ui.sections.subscription;

import static com.ixrania.mobile.android.ui.sections.subscription.SubscriptionFragmentTest.dialogMessage;
import static com.ixrania.mobile.android.ui.sections.subscription.SubscriptionFragmentTest.tap;
import static com.ixrania.mobile.android.ui.sections.subscription.SubscriptionFragmentTest.visibility;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.garrolia.app.android.R;
import com.ixrania.enums.SubscriptionProductEnum;
import com.ixrania.main.MainActivity;
import com.ixrania.targets.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A phone without the store, so no price arrives: its own JVM, as BillingManager picks its path once. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionUnsupportedTest {

    @Test
    public void withoutTheStoreOnlyProgressShowsAndAPurchaseIsNotSupported() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no price to show, the progress bar stays up and the whole subscribe layout is kept
        // gone.
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressbar));
        assertEquals(View.GONE, visibility(activity, R.id.subscribe_layout));
        tap(activity, R.id.subscribe_week);
        // The dialog text is compared with the string resource, so the check holds in any
        // translation.
        assertEquals(activity.getString(R.string.billing_not_supported), dialogMessage());
    }

    @Test
    public void aMissingYearPriceKeepsTheButtonOnlyWhereTheYearIsSoldOnTheWeb() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast expects the subscription fragment to be the one placed in the activity's
        // content view; another fragment there would throw ClassCastException.
        SubscriptionFragment fragment = (SubscriptionFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        fragment.updatePurchaseButton(fragment.subscribeYear, fragment.yearPrice, SubscriptionProductEnum.YEAR);
        assertEquals(View.GONE, fragment.subscribeYear.getVisibility());

        // Target is a global setting, so the override is undone at the end by installing a plain
        // Target again.
        Target.setTarget(new Target() {
            @Override
            public boolean isAnnualSubscriptionAvailableOnlyOnWeb() {
                return true;
            }
        });
        // The button is made visible first, so the next assertion proves the update left it shown
        // rather than merely did not hide it.
        fragment.subscribeYear.setVisibility(View.VISIBLE);
        fragment.updatePurchaseButton(fragment.subscribeYear, fragment.yearPrice, SubscriptionProductEnum.YEAR);
        assertEquals(View.VISIBLE, fragment.subscribeYear.getVisibility());
        // The price view becomes INVISIBLE, not GONE, so it still takes its place in the layout.
        assertEquals(View.INVISIBLE, fragment.yearPrice.getVisibility());
        Target.setTarget(new Target());
    }
}
