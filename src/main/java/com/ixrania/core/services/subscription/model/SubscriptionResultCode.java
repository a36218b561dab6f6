/*
 * Maps the store's failure codes to a few outcomes, each holding a string resource id, or 0 for no
 * message.
 */
package com.ixrania.core.services.subscription.model;

import android.content.Context;

import com.garrolia.app.android.R;

/**
 * The outcome of a purchase, with the message shown for it, if any.
 */
public enum SubscriptionResultCode {
    SUCCESS(R.string.subscription_success),
    CANCELED(0),
    BILLING_UNAVAILABLE(R.string.billing_not_supported),
    PURCHASE_ERROR_UNKNOWN(0);

    /** The store's answers to a purchase that did not go through. */
    private static final int STORE_USER_CANCELED = 1;
    private static final int STORE_BILLING_UNAVAILABLE = 3;

    /**
     * 0 means no message, and Context.getString(0) throws, so check hasMessage before calling
     * getMessage.
     */
    private final int messageId;

    SubscriptionResultCode(int messageId) {
        this.messageId = messageId;
    }

    public boolean hasMessage() {
        return messageId != 0;
    }

    public String getMessage(Context context) {
        return context.getString(messageId);
    }

    /**
     * Maps the store's response code of a failed purchase.
     */
    public static SubscriptionResultCode fromFailure(int storeResponse) {
        // Response 1 gives CANCELED, 3 gives BILLING_UNAVAILABLE, and any other value, such as 7,
        // gives PURCHASE_ERROR_UNKNOWN.
        switch (storeResponse) {
            case STORE_USER_CANCELED:
                return CANCELED;
            case STORE_BILLING_UNAVAILABLE:
                return BILLING_UNAVAILABLE;
            default:
                return PURCHASE_ERROR_UNKNOWN;
        }
    }
}
