/*
 * Drives the device check that runs before a plan purchase, against a local content server, on a
 * Robolectric phone with the store's billing service present. setUp points the current Target at
 * that server, with the DK authorization system on and the secured content API off, then opens
 * MainActivity and gives the device the id dev-1. tearDown stops the server and restores a default
 * Target, so later tests see normal settings.
 */
package com.ixrania.api.requests.device_check;

import static org.junit.Assert.*;
import static com.ixrania.main.Phone.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import com.garrolia.app.android.R;
import com.ixrania.api.models.Error;
import com.ixrania.api.models.check_device.VerifyDeviceResponse;
import com.ixrania.api.stub.ContentApiServer;
import com.ixrania.core.mock.WorkerCallback;
import com.ixrania.main.MainActivity;
import com.ixrania.main.Phone;
import com.ixrania.targets.Target;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class VerifyDeviceRequestTest {
    private ContentApiServer server = new ContentApiServer();
    private ActivityController<MainActivity> screen;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        Target.setTarget(new Target() {
            @Override public boolean isUseDKAuthorizationSystem() { return true; }
            @Override public boolean isContentApiSecured() { return false; }
            // Reads the field on every call, so when a test replaces server the target follows the
            // new one.
            @Override public String getContentHost() { return server.getHost(); }
        });
        Phone.putStoreOnDevice();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
    }

    @After
    public void tearDown() {
        server.stop();
        Target.setTarget(new Target());
    }

    @Test
    public void tappingAPlanChecksTheDeviceBeforeThePurchase() throws Exception {
        server.registerDevice("dev-1");
        tap();
        waitUntil(() -> R.string.device_verify_failure == shownMessage());
        assertFalse(activity.isFinishing());

        // A stopped server makes the request fail to connect, which shows the network-unavailable
        // dialog instead.
        server.stop();
        tap();
        waitUntil(() -> R.string.info_network_unavailable == shownMessage());

        // The fresh server has no registered device, and the host lambda now reaches it; this time
        // the check lets the purchase go on and the screen finishes.
        server = new ContentApiServer();
        server.start();
        tap();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void stoppingTheScreenCancelsTheCheck() throws Exception {
        server.registerDevice("dev-1");
        tap();
        // The screen is paused and stopped before the answer arrives; the sleep lets the request
        // thread finish and idle delivers what it posted, so the test sees whether that result was
        // dropped.
        screen.pause().stop();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Cancellation is seen through a log line tagged "subscribe" that contains onCanceled, and
        // the failure dialog must not appear afterwards.
        assertTrue(ShadowLog.getLogsForTag("subscribe").stream()
                .anyMatch(log -> log.msg.contains("onCanceled")));
        assertNotEquals(R.string.device_verify_failure, shownMessage());
    }

    @Test
    public void anErrorAnswerReachesOnError() throws Exception {
        // The one-element array lets the anonymous callback store whichever result arrives; the
        // wait ends on the first non-null value.
        Object[] got = new Object[1];
        // With a null first argument, the server answers 400 with "device_id is required", and
        // that answer must arrive through onError(Error).
        new VerifyDeviceRequest(null, new WorkerCallback<VerifyDeviceResponse>() {
            public void onCanceled() { got[0] = "canceled"; }
            public void onSuccess(VerifyDeviceResponse result) { got[0] = result; }
            public void onError(Error error) { got[0] = error; }
            public void onError(Exception e) { got[0] = e; }
        }).execute();
        waitUntil(() -> got[0] != null);
        // If a different callback fired instead, this cast throws ClassCastException and fails the
        // test.
        assertEquals(400, ((Error) got[0]).getCode());
        assertEquals("device_id is required", ((Error) got[0]).getMessage());
    }

    private void tap() {
        activity.findViewById(R.id.subscribe_week).performClick();
    }

    /** The string id of the message of the dialog shown last, or 0. */
    private int shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 0 means no dialog is showing, and -1 means a dialog whose text matches neither known
        // message, including a dialog with no message view.
        if (dialog == null || !dialog.isShowing()) return 0;
        TextView message = dialog.findViewById(android.R.id.message);
        String text = message == null ? "" : message.getText().toString();
        for (int id : new int[] {R.string.device_verify_failure, R.string.info_network_unavailable})
            if (text.equals(activity.getString(id))) return id;
        return -1;
    }
}
