/*
 * Holds permission name strings as constants: one app-specific messaging permission and the
 * platform phone-state permission.
 */
package com.garrolia.app.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.garrolia.moderndrummer.app.android.permission.C2D_MESSAGE";
        public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    }
}
