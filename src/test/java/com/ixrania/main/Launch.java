/*
 * Treats the progress bar turning GONE as the end of loading, then walks the content view
 * depth-first and prints every visible, non-empty text in tree order.
 */
package com.ixrania.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrolia.app.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q test -Dtest=Launch): only the host's part. It puts the store's billing
 * service on the phone, launches the app, lets the store answer and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        Phone.putStoreOnDevice();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls for up to about five seconds through Phone.waitUntil; if the bar never hides, the
        // run fails with an assertion instead of printing.
        Phone.waitUntil(() -> activity.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // An invisible or gone view is skipped along with its whole subtree, since the children of
        // a hidden group are not seen either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
