/*
 * The app's log, written through android.util.Log under one tag.
 */
package com.fenralin.limecart.android;

import android.util.Log;

public class Logger {
    private static final String TAG = "LimeCart";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }
}
