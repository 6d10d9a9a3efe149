/*
 * Thin wrappers over android.util.Log: some use the fixed app tag, others take the caller's tag.
 */
package com.ralnorex.app.utils;

import android.util.Log;

/**
 * Log wrappers under one tag for the app.
 */
public class L {

    private static final String TAG = "Ralnorex";

    public static void d(String out) {
        Log.d(TAG, out);
    }

    /**
     * String.format runs on every call, whatever the log level.
     */
    public static void d(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public static void i(String out) {
        Log.i(TAG, out);
    }

    public static void e(Object out) {
        // String.valueOf lets a null argument log as "null" instead of throwing.
        Log.e(TAG, String.valueOf(out));
    }

    public static void e(String tag, Object out) {
        Log.e(tag, String.valueOf(out));
    }

    public static void e(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }
}
