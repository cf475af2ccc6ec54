package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (a crash-report service, not rebuilt): there is no report server here, so what the app
 * reports goes to the log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user " + identifier);
    }
}
