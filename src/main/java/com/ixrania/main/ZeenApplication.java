/*
 * Keeps one component in a static field for the whole process.
 */
package com.ixrania.main;

import android.app.Application;

/**
 * Builds the app-wide dependency graph when the app starts.
 */
public class ZeenApplication extends Application {

    private static AppComponent diAppComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        diAppComponent = DaggerAppComponent.factory().create(this);
    }

    /**
     * Null until Application.onCreate has run, which happens before any activity starts.
     */
    public static AppComponent getDiAppComponent() {
        return diAppComponent;
    }
}
