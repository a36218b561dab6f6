/*
 * Reads flags from the app's default SharedPreferences, the same file SessionService uses.
 */
package com.ixrania.core.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The user's stored settings.
 */
@Singleton
public class PreferencesService {

    private static final String GRANTED_WEB_ACCESS = "granted_web_access";

    private final SharedPreferences preferences;

    @Inject
    public PreferencesService(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isGrantedWebAccess() {
        // A flag that was never stored reads as false, so web access stays off until something
        // writes true.
        return preferences.getBoolean(GRANTED_WEB_ACCESS, false);
    }
}
