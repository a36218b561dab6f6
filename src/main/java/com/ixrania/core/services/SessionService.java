/*
 * Keeps the owned SKUs as a string set in the default SharedPreferences. The subscription checks
 * are derived from that set on every call, so they change as soon as SubscriptionService stores
 * new plans.
 */
package com.ixrania.core.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ixrania.enums.SubscriptionProductEnum;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The user's session: the owned plans (store SKUs), which SubscriptionService stores.
 */
@Singleton
public class SessionService {

    private static final String OWNED_PRODUCTS = "owned_products";

    private final Context context;
    private final SharedPreferences preferences;

    @Inject
    public SessionService(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isSubscribed() {
        // Any stored SKU counts, even one that is not in SubscriptionProductEnum.
        return !getOwnedProducts().isEmpty();
    }

    /**
     * Only the month-archive plan includes the archive.
     */
    public boolean hasFullAccess() {
        return getOwnedProducts().contains(SubscriptionProductEnum.MONTH_ARCHIVE.getSku(context));
    }

    public String getDeviceId() {
        // The system's ANDROID_ID, read fresh on each call.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void addOwnedProduct(String sku) {
        // Copied because the set that SharedPreferences returns must not be modified in place.
        Set<String> owned = new HashSet<String>(getOwnedProducts());
        owned.add(sku);
        setOwnedProducts(owned);
    }

    public void setOwnedProducts(Collection<String> skus) {
        // Replaces the whole stored set and writes it asynchronously with apply; the in-memory
        // value is updated at once.
        preferences.edit().putStringSet(OWNED_PRODUCTS, new HashSet<String>(skus)).apply();
    }

    private Set<String> getOwnedProducts() {
        return preferences.getStringSet(OWNED_PRODUCTS, new HashSet<String>());
    }
}
