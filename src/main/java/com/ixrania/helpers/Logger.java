/*
 * Thin static wrappers over Log.d and Log.e; the tag is the simple name of the class passed in,
 * not of the caller.
 */
package com.ixrania.helpers;

import android.util.Log;

/**
 * Logs to android.util.Log, tagged with the calling class's simple name.
 */
public class Logger {

    public static void debug(Class<?> cls, String message) {
        Log.d(cls.getSimpleName(), message);
    }

    public static void error(Class<?> cls, String message) {
        Log.e(cls.getSimpleName(), message);
    }
}
