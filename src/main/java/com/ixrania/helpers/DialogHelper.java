/*
 * Static helpers that build and show Android dialogs and toasts for a given context. Each
 * alert-dialog variant fills an AlertDialog.Builder with a message and buttons, then hands it to
 * showDialog, which makes the dialog non-cancelable, shows it and makes links in its message
 * clickable. The single-instance variant adds a static id registry on top, so the same message is
 * not stacked on screen twice. safeClose closes any dialog, including the progress dialog built
 * here.
 */
package com.ixrania.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrania.mobile.android.ui.dialogs.RenterProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class DialogHelper extends BaseHelper {

    /**
     * Message ids whose single-instance dialog is showing. The list is static, so it is shared by
     * every context, and an id leaves it when that dialog's OK button is clicked or its window goes.
     */
    private static List<Integer> singleInstanceIds = new ArrayList<>();

    /**
     * Builds the translucent progress dialog but does not show it. It is not cancelable, so the
     * caller must close it itself, for example through safeClose.
     */
    public static Dialog getProgressDialog(Context context) {
        Dialog dialog = new RenterProgressDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setCancelable(false);
        return dialog;
    }

    public static void showToast(Context context, int messageResId) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only this overload passes the message through Html.fromHtml, so markup and links render
     * here. The two- and three-button variants show their text as given. The OK button calls the
     * listener, which may be null.
     */
    public static AlertDialog showSingleButtonDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(context);
        alertDialogBuilder.setMessage(Html.fromHtml(message)).
                setPositiveButton(android.R.string.ok, listener);
        return showDialog(alertDialogBuilder);
    }

    public static AlertDialog showSingleButtonDialog(Context context, String message) {
        return showSingleButtonDialog(context, message, null);
    }

    public static AlertDialog showSingleButtonDialog(Context context, int messageId) {
        return showSingleButtonDialog(context, context.getString(messageId), null);
    }

    /**
     * Returns null if a dialog for this message id is already up. Dialogs from showDialog cannot
     * be cancelled, so the id is released by pressing OK or when the dialog's window goes.
     */
    public static AlertDialog showSingleButtonDialogWithSingleInstance(Context context, int messageId) {
        if(singleInstanceIds.contains(messageId))
            return null;
        // The id is registered before the dialog is built, so any later call for the same id is
        // refused from this point on.
        singleInstanceIds.add(messageId);
        AlertDialog dialog = showSingleButtonDialog(context, context.getString(messageId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The boxed Integer makes this List.remove(Object). A bare int would pick
                // remove(int index) and drop whatever sits at that position. Both this and the
                // detach listener remove the id, and the second removal finds nothing and changes
                // nothing.
                singleInstanceIds.remove(new Integer(messageId));
            }
        });
        // Dismissed, or closed with its finished or recreated activity, the dialog releases the id too.
        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                singleInstanceIds.remove(new Integer(messageId));
            }
        });
        return dialog;
    }

    public static AlertDialog showSingleButtonDialog(Context context, int messageId, DialogInterface.OnClickListener listener) {
        return showSingleButtonDialog(context, context.getString(messageId), listener);
    }

    /**
     * The negative button is always labelled with the platform's Cancel string. Only the positive
     * label is chosen by the caller.
     */
    public static AlertDialog showDoubleButtonDialog(Context context, String message, int positiveId, DialogInterface.OnClickListener positiveListener,
                                                     DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(context);
        alertDialogBuilder.setMessage(message).setNegativeButton(android.R.string.cancel, negativeListener)
                .setPositiveButton(positiveId, positiveListener);
        return showDialog(alertDialogBuilder);
    }

    /**
     * Same as the two-button dialog, plus a neutral button whose label and listener the caller
     * supplies.
     */
    public static AlertDialog showTrippleButtonDialog(Context context, String message, int positiveId, int neutralId, DialogInterface.OnClickListener positiveListener,
                                                 DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener neutralListener) {
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(context);
        alertDialogBuilder.setMessage(message).setNegativeButton(android.R.string.cancel, negativeListener).setNeutralButton(neutralId, neutralListener)
                .setPositiveButton(positiveId, positiveListener);
        return showDialog(alertDialogBuilder);
    }


    private static AlertDialog showDialog(AlertDialog.Builder builder) {
        builder.create();
        // The flag is set on the builder before show(), so the dialog that show() builds ignores
        // back presses and outside taps, and only its buttons close it.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.show();
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        // Giving the message view LinkMovementMethod is what makes links in an HTML message
        // respond to taps.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        return alertDialog;
    }

    private static AlertDialog.Builder getAlertDialogBuilder(final Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * Cancels the dialog only when it is non-null and showing. Any exception from the check or the
     * cancel is swallowed, so callers need no guard of their own.
     */
    public static void safeClose(Dialog progressDialog) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        } catch (Exception ignore) {
        }
    }
}
