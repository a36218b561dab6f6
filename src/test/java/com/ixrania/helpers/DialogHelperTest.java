/*
 * Checks the dialog and toast helpers on a bare Robolectric activity: progress dialogs, toasts
 * from ids and from strings, one-, two- and three-button dialogs with their listeners, and a
 * single-instance dialog that must come back after its window is closed. Each test gets a new
 * activity, because JUnit creates a new instance of the class for every test.
 */
package com.ixrania.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.WindowManagerGlobal;

import com.garrolia.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Idling the main looper after the click runs any work the button posted, so the listener's
     * effect is visible to the next assertion.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void progressDialogStaysUntilSafeClose() {
        Dialog progress = DialogHelper.getProgressDialog(activity);
        progress.show();
        // Not cancelable, so the back key cannot dismiss it; here only safeClose closes it, and
        // safeClose must also accept null without throwing.
        assertFalse(shadowOf(progress).isCancelable());
        DialogHelper.safeClose(progress);
        assertFalse(progress.isShowing());
        DialogHelper.safeClose(null);
    }

    @Test
    public void toastsShowTheirText() {
        DialogHelper.showToast(activity, R.string.billing_not_supported);
        assertEquals(activity.getString(R.string.billing_not_supported), ShadowToast.getTextOfLatestToast());
        DialogHelper.showToast(activity, "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonDialogsCallTheirListeners() {
        List<String> clicks = new ArrayList<>();
        AlertDialog single = DialogHelper.showSingleButtonDialog(activity, "<b>Hello</b>", (d, w) -> clicks.add("ok"));
        // The message is read as HTML, so the bold tags vanish and only the text is left.
        assertEquals("Hello", shadowOf(single).getMessage().toString());
        click(single, AlertDialog.BUTTON_POSITIVE);

        AlertDialog two = DialogHelper.showDoubleButtonDialog(activity, "Two", R.string.restore_purchases,
                (d, w) -> clicks.add("restore"), (d, w) -> clicks.add("cancel"));
        assertEquals(activity.getString(R.string.restore_purchases), two.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(two, AlertDialog.BUTTON_NEGATIVE);

        AlertDialog three = DialogHelper.showTrippleButtonDialog(activity, "Three", android.R.string.ok, R.string.restore_purchases,
                (d, w) -> clicks.add("ok"), (d, w) -> clicks.add("cancel"), (d, w) -> clicks.add("neutral"));
        click(three, AlertDialog.BUTTON_NEUTRAL);
        // One entry per click proves that each tap reached only its own listener, in tap order.
        assertEquals(List.of("ok", "cancel", "neutral"), clicks);
    }

    @Test
    public void singleInstanceDialogShowsAgainOnceItGoes() {
        AlertDialog first = DialogHelper.showSingleButtonDialogWithSingleInstance(activity, R.string.no_google_account);
        assertNotNull(first);
        // While the first dialog is showing, a second request for the same message returns null
        // instead of a new dialog.
        assertNull(DialogHelper.showSingleButtonDialogWithSingleInstance(activity, R.string.no_google_account));
        click(first, AlertDialog.BUTTON_POSITIVE);
        // Once OK has closed it, the helper shows a new one.
        assertTrue(DialogHelper.showSingleButtonDialogWithSingleInstance(activity, R.string.no_google_account).isShowing());

        // The activity goes (rotated or finished): the host closes its windows and OK is never pressed.
        assertNotNull(DialogHelper.showSingleButtonDialogWithSingleInstance(activity, R.string.billing_not_supported));
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the activity's windows removes the dialog without any button press, and the next
        // request must still get a dialog.
        WindowManagerGlobal.getInstance().closeAll(activity.getActivityToken(), "Activity", "Activity");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(DialogHelper.showSingleButtonDialogWithSingleInstance(activity, R.string.billing_not_supported));
    }
}
