/*
 * Picks the subscription screen once, from the Target flag, and places it as the activity's full
 * content.
 */
package com.ixrania.main;

import android.os.Bundle;

import com.ixrania.mobile.android.ui.base.BaseActivity;
import com.ixrania.mobile.android.ui.sections.subscription.SubscriptionFragment;
import com.ixrania.mobile.android.ui.sections.subscription.SubscriptionFragmentExtended;
import com.ixrania.targets.Target;

/**
 * The launcher: shows the subscription screen, the extended one where the target sells the
 * month-archive plan.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the FragmentManager restores the fragment already shown, so adding one
        // again would stack a second copy.
        if (savedInstanceState == null) {
            SubscriptionFragment fragment = Target.getTarget().isMonthArchiveAvailable()
                    ? new SubscriptionFragmentExtended() : new SubscriptionFragment();
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
