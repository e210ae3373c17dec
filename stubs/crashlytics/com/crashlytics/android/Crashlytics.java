/*
 * Stand-in for Crashlytics (crash reporting is an outside service): the calls this app makes,
 * written to the Android log instead of being sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
