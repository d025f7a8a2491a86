/*
 * Sends SDK log lines to android.util.Log under one tag, so all SDK output can be filtered
 * together; error also logs the throwable's stack trace.
 */
package com.valravik.android.log;

import android.util.Log;

public class PyzeLogger {
    private static final String TAG = "Pyze";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
