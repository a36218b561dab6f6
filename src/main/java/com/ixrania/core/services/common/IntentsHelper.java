/*
 * Starts LoginActivity by intent, and shows the web-view and web-access fragments by replacing the
 * activity's content view through one shared transaction helper.
 */
package com.ixrania.core.services.common;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;

import com.ixrania.mobile.android.ui.base.BaseActivity;
import com.ixrania.mobile.android.ui.sections.login.LoginActivity;
import com.ixrania.mobile.android.ui.sections.webaccess.WebAccessFragment;
import com.ixrania.mobile.android.ui.sections.webview.WebViewFragment;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens the app's other screens.
 */
@Singleton
public class IntentsHelper {

    @Inject
    public IntentsHelper() {
    }

    public void openLoginActivity(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public void openWebViewFragment(BaseActivity activity, String url, boolean addToBackStack) {
        pushFragment(activity, WebViewFragment.newInstance(url), addToBackStack);
    }

    public void pushWebAccessFragment(BaseActivity activity, boolean addToBackStack) {
        pushFragment(activity, new WebAccessFragment(), addToBackStack);
    }

    private void pushFragment(Activity activity, Fragment fragment, boolean addToBackStack) {
        // Replacing android.R.id.content removes whatever fragment fills the screen, such as the
        // subscription screen that MainActivity puts there.
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            // With the back stack entry, Back undoes the replacement and brings the previous
            // fragment back; without it the old fragment is gone.
            transaction.addToBackStack(null);
        }
        // commit runs the transaction later on the main thread, and it throws if the activity has
        // already saved its state.
        transaction.commit();
    }
}
