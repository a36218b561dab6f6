/*
 * Tells whether the running Android version asks for permissions at run time.
 */
package com.ixrania.helpers;

import android.os.Build;

public class PermissionsHelper {

    /**
     * Runtime permissions exist from API 23 on.
     */
    public static boolean isDynamicPermissionsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
