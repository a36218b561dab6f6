/*
 * A plain stand-in for the store's billing service (Google Play's in-app billing), not the store.
 * It holds its own product list and answers as the store does, on the main thread. Purchases end
 * unpaid (the user-cancelled answer) unless a test calls payNextPurchase() first; a paid purchase
 * is then owned by the store until it is consumed, which in-app items only can be. What the store
 * owns is kept in a static, so it outlives each helper, as the store outlives the app's
 * connections to it.
 */
package com.velvitec.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    // The store's response codes.
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ERROR = 6;
    private static final int ITEM_NOT_OWNED = 8;

    /** The store's products: SKU, item type, price (all in USD). */
    private static final String[][] PRODUCTS = {
            {"subscription_week", "subs", "$1.99"},
            {"subscription_month", "subs", "$4.99"},
            {"subscription_six_month", "subs", "$19.99"},
            {"subscription_year", "subs", "$34.99"},
            {"subscription_month_archive", "subs", "$6.99"},
            {"single_issue", "inapp", "$2.99"},
    };

    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static boolean payNext;
    private static int orders;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean debug;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Lets the next purchase flow be paid, as a user who pays would. For tests only. */
    public static void payNextPurchase() {
        payNext = true;
    }

    /** Leaves the store owning nothing, as for a new account. For tests only. */
    public static void clearPurchases() {
        owned.clear();
    }

    /** The key verifies the store's signatures; the stand-in signs nothing, so it may be null. */
    public IabHelper(Context context, String publicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup always succeeds here, whereas Google's helper binds to the billing service and
        // reports a failure when that service is missing.
        post(() -> listener.onIabSetupFinished(new IabResult(OK, OK, "Setup successful.", null)));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(() -> listener.onQueryInventoryFinished(
                new IabResult(OK, OK, "Inventory refreshed.", null), new Inventory(owned)));
    }

    /** As the store's details call: blocking, so callers run it off the main thread. */
    public Bundle getSkuDetails(int apiVersion, String packageName, String itemType, Bundle querySkus)
            throws JSONException {
        List<String> skus = querySkus.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<String>();
        for (String[] product : PRODUCTS) {
            if (product[1].equals(itemType) && skus != null && skus.contains(product[0])) {
                details.add(new JSONObject().put("productId", product[0]).put("type", product[1])
                        .put("price", product[2]).put("price_currency_code", "USD").toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Google's IabHelper starts the store's purchase screen for this activity and delivers the
        // outcome through handleActivityResult. Here the activity, request code and extra data are
        // ignored, and the answer is posted directly.
        purchase("inapp", sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        purchase("subs", sku, listener);
    }

    private void purchase(String itemType, String sku, final OnIabPurchaseFinishedListener listener) {
        if (!payNext) {
            post(() -> listener.onIabPurchaseFinished(
                    new IabResult(USER_CANCELED, USER_CANCELED, "User canceled.", null), null));
            return;
        }
        payNext = false;
        orders++;
        final Purchase purchase = new Purchase(itemType, sku, "order." + orders, "token." + orders);
        owned.add(purchase);
        post(() -> listener.onIabPurchaseFinished(
                new IabResult(OK, OK, "Success", purchase), purchase));
    }

    /** The stand-in opens no store screen, so no Activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here, while Google's helper returns true for the request code of its own
        // purchase flow.
        return false;
    }

    /** As the store, consumes in-app items only: a subscription stays owned and the answer fails. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if ("subs".equals(purchase.getItemType())) {
            post(() -> listener.onConsumeFinished(purchase, new IabResult(ERROR, ERROR,
                    "Items of type 'subs' can't be consumed", purchase)));
            return;
        }
        final boolean wasOwned = owned.remove(purchase);
        post(() -> listener.onConsumeFinished(purchase, wasOwned
                ? new IabResult(OK, OK, "Successful consume of sku " + purchase.getSku(), purchase)
                : new IabResult(ITEM_NOT_OWNED, ITEM_NOT_OWNED, "Item not owned", purchase)));
    }

    /** Nothing is bound to the store, so nothing is released. */
    public void dispose() {
    }

    private void post(Runnable answer) {
        if (debug) {
            Log.d("IabHelper", "stand-in store answers on the main thread; owned: " + owned.size());
        }
        mainThread.post(answer);
    }
}
