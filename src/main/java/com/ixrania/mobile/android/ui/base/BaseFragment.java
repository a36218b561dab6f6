/*
 * Subclasses supply inject and updateUI. The base calls inject from onCreate and offers dialog
 * helpers built around one lazily made progress dialog.
 */
package com.ixrania.mobile.android.ui.base;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrania.core.services.PreferencesService;
import com.ixrania.helpers.DialogHelper;

import javax.inject.Inject;

/**
 * Injects its dependencies in onCreate, before any view is made.
 */
public abstract class BaseFragment extends Fragment {

    @Inject
    protected PreferencesService preferences;

    private Dialog progressDialog;

    public abstract void inject();

    protected abstract void updateUI();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before onCreateView, so views can rely on injected fields.
        inject();
    }

    public BaseActivity getBaseActivity() {
        // Throws ClassCastException if the host is not a BaseActivity.
        return (BaseActivity) getActivity();
    }

    public String getStringFromRid(int resId) {
        return getString(resId);
    }

    public void popBackStack() {
        getFragmentManager().popBackStack();
    }

    public void showErrorDialog(int messageId) {
        DialogHelper.showSingleButtonDialog(getActivity(), messageId);
    }

    public void showErrorDialog(int messageId, DialogInterface.OnClickListener listener) {
        DialogHelper.showSingleButtonDialog(getActivity(), messageId, listener);
    }

    public void showProgressDialog() {
        // Made once and reused, so repeated calls show the same dialog rather than stacking new
        // ones.
        if (progressDialog == null) {
            progressDialog = DialogHelper.getProgressDialog(getActivity());
        }
        progressDialog.show();
    }

    public void hideProgressDialog() {
        DialogHelper.safeClose(progressDialog);
    }
}
