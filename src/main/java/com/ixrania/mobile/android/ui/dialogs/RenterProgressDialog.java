/*
 * The caller's theme decides the dialog's look; the content is a single ProgressBar built in code,
 * with no layout file.
 */
package com.ixrania.mobile.android.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A dialog that shows only an indeterminate progress bar.
 */
public class RenterProgressDialog extends Dialog {

    public RenterProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        setContentView(progressBar);
    }
}
