/*
 * Runs the subscription screen inside MainActivity on a Robolectric phone and checks prices,
 * visible rows, the login row, the restore and error paths, and how owned products and Target
 * switches change the plans offered. The static helpers are shared with SubscriptionPurchaseTest:
 * launch waits for loading to end, tap clicks and drains the main queue, and dialogMessage and
 * progressShowing read the current dialogs. setUp makes the billing service resolvable, and
 * tearDown restores the default Target because several tests replace it.
 */
package com.ixrania.mobile.android.ui.sections.subscription;

import static com.ixrania.main.Phone.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrolia.app.android.R;
import com.ixrania.core.services.SessionService;
import com.ixrania.core.services.subscription.model.SubscriptionResult;
import com.ixrania.core.services.subscription.model.SubscriptionResultCode;
import com.ixrania.main.MainActivity;
import com.ixrania.main.Phone;
import com.ixrania.mobile.android.ui.dialogs.RenterProgressDialog;
import com.ixrania.mobile.android.ui.sections.login.LoginActivity;
import com.ixrania.mobile.android.ui.sections.webview.WebViewFragment;
import com.ixrania.targets.Target;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen on a phone with the store stand-in, which answers each purchase unpaid here. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFragmentTest {

    static <T extends Activity> T launch(Class<T> type) throws InterruptedException {
        T activity = Robolectric.buildActivity(type).setup().get();
        // Loading counts as over once the progress bar is GONE; meanwhile waitUntil drains the
        // main queue, so the store's posted answers arrive.
        waitUntil(() -> activity.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return activity;
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted before the caller asserts, but work on other
        // threads still needs waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was made or the latest one has been dismissed, so tests can wait for
        // it to turn non-null.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    static boolean progressShowing() {
        // Scans every dialog shown during the test, not just the latest, for a progress dialog
        // still on screen.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof RenterProgressDialog && d.isShowing());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Before
    public void setUp() {
        Phone.putStoreOnDevice();
    }

    @After
    public void tearDown() {
        Target.setTarget(new Target());
    }

    @Test
    public void startShowsEachPlanWithItsPriceAndTheRowsWithText() throws Exception {
        Activity activity = launch(MainActivity.class);
        assertEquals("$1.99", text(activity, R.id.week_price));
        assertEquals("$4.99", text(activity, R.id.month_price));
        assertEquals("$19.99", text(activity, R.id.six_month_price));
        assertEquals("$34.99", text(activity, R.id.year_price));
        for (int id : new int[] {R.id.monthly_header, R.id.yearly_header, R.id.footer, R.id.restore_purchases, R.id.title}) {
            assertEquals(View.VISIBLE, visibility(activity, id));
        }
        assertEquals(activity.getString(R.string.subscription_login_text), text(activity, R.id.login));
        // Runtime permissions exist on this phone, so no account dialog shows.
        assertNull(dialogMessage());
    }

    /**
     * Serves empty text for the footer and login strings, so the screen's hide-when-empty rule can
     * be observed; the wrapper is built once and cached, so every getResources call returns the
     * same object.
     */
    public static class EmptyTextsActivity extends MainActivity {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only getString(int) is overridden, so only text read through that call
                        // comes back empty; every other id falls through to the real resources.
                        boolean empty = id == R.string.subscription_footer || id == R.string.subscription_login_text;
                        return empty ? "" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void emptyStringsHideTheirRows() throws Exception {
        Activity activity = launch(EmptyTextsActivity.class);
        // Each empty text hides its whole row, and the login text takes the login_layout container
        // with it, while unrelated headers stay visible.
        assertEquals(View.GONE, visibility(activity, R.id.footer));
        assertEquals(View.GONE, visibility(activity, R.id.login_layout));
        assertEquals(View.VISIBLE, visibility(activity, R.id.monthly_header));
    }

    @Test
    public void unpaidPurchaseGoesBack() throws Exception {
        Activity activity = launch(MainActivity.class);
        tap(activity, R.id.subscribe_week);
        // With no payment, the store's answer sends the user back, which shows as the activity
        // finishing.
        waitUntil(activity::isFinishing);
    }

    @Test
    public void unknownPurchaseErrorShowsItsToast() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        SubscriptionFragment fragment = (SubscriptionFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Store response 6, the generic error, maps to the unknown-purchase-error result.
        assertEquals(SubscriptionResultCode.PURCHASE_ERROR_UNKNOWN, SubscriptionResultCode.fromFailure(6));
        // Calling the fragment's callback directly skips the store and checks only how this result
        // is shown: as a toast, with the screen left open.
        fragment.onSubscriptionPurchaseComplete(new SubscriptionResult(SubscriptionResultCode.PURCHASE_ERROR_UNKNOWN));
        assertEquals("Some error in getting subscribe", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void restoreWithNothingOwnedSaysNotFound() throws Exception {
        Activity activity = launch(MainActivity.class);
        tap(activity, R.id.restore_purchases);
        waitUntil(() -> dialogMessage() != null);
        // Nothing is owned, so restore ends in the not-found dialog, and the progress dialog must
        // be gone by then.
        assertEquals(activity.getString(R.string.restore_purchases_not_found_message), dialogMessage());
        assertFalse(progressShowing());
    }

    @Test
    public void subscriberWithoutFullAccessLosesTheMonthPlan() throws Exception {
        // Owned products are set before each launch, and each launch builds a new activity, so the
        // screen starts from the new set.
        SessionService session = new SessionService(RuntimeEnvironment.getApplication());
        session.setOwnedProducts(Set.of("subscription_week"));
        Activity activity = launch(MainActivity.class);
        // A week subscription alone hides the month plan and switches the title to the cut text.
        assertEquals(View.GONE, visibility(activity, R.id.subscribe_month));
        assertEquals(activity.getString(R.string.subscription_information_cut), text(activity, R.id.title));

        // Owning the month-archive plan brings back the month plan and the full title.
        session.setOwnedProducts(Set.of("subscription_month_archive"));
        activity = launch(MainActivity.class);
        assertEquals(View.VISIBLE, visibility(activity, R.id.subscribe_month));
        assertEquals(activity.getString(R.string.subscription_information), text(activity, R.id.title));
    }

    @Test
    public void annualPlanOnlyOnTheWebOpensTheTerms() throws Exception {
        Target.setTarget(new Target() {
            @Override
            public boolean isAnnualSubscriptionAvailableOnlyOnWeb() {
                return true;
            }
        });
        Activity activity = launch(MainActivity.class);
        tap(activity, R.id.subscribe_year);
        WebViewFragment web = (WebViewFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // With the annual plan sold only on the web, the tap replaces the content with a
        // WebViewFragment that loads the yearly terms URL.
        assertEquals(activity.getString(R.string.subscription_term_year_url), shadowOf((WebView) web.getView()).getLastLoadedUrl());
    }

    @Test
    public void loginRowOpensTheLoginScreen() throws Exception {
        Activity activity = launch(MainActivity.class);
        tap(activity, R.id.login_layout);
        // The tap is checked through the next started intent, which must name LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void extendedScreenSellsTheMonthArchivePlan() throws Exception {
        Target.setTarget(new Target() {
            @Override
            public boolean isMonthArchiveAvailable() {
                return true;
            }
        });
        Activity activity = launch(MainActivity.class);
        // The extended screen shows the month-archive price and hides the yearly plan; buying the
        // archive plan without payment ends the same way as the weekly plan.
        assertEquals("$6.99", text(activity, R.id.month_archive_price));
        assertEquals(View.GONE, visibility(activity, R.id.subscribe_year));
        tap(activity, R.id.subscribe_month_archive);
        waitUntil(activity::isFinishing);
    }
}
