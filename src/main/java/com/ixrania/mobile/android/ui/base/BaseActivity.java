/*
 * Base for the app's activities; it routes activity results to the store's billing flow before
 * normal handling.
 */
package com.ixrania.mobile.android.ui.base;

import android.app.Activity;
import android.content.Intent;

import com.velvitec.billing.BillingManager;

public class BaseActivity extends Activity {

    /**
     * Whether the side menu may be slid open. These screens have no side menu; only the flag is
     * kept.
     */
    private boolean slidingEnabled;

    public void setSlidingEnabled(boolean slidingEnabled) {
        this.slidingEnabled = slidingEnabled;
    }

    /**
     * The store's purchase flow answers here, so the result goes to BillingManager first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belonged to a purchase; only other
        // results reach the superclass.
        if (!BillingManager.getInstance(this).handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
