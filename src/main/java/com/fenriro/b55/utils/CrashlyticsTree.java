/*
 * Timber tree that passes only warning and higher log calls on to Crashlytics. Verbose, debug and
 * info are dropped, while every other priority overwrites three custom keys with the latest
 * priority, tag and message and reports any attached throwable as a non-fatal exception.
 */
package com.fenriro.b55.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

public class CrashlyticsTree extends Timber.Tree {

    private static final String CRASHLYTICS_KEY_PRIORITY = "priority";
    private static final String CRASHLYTICS_KEY_TAG = "tag";
    private static final String CRASHLYTICS_KEY_MESSAGE = "message";

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
            return;
        } else {
            Crashlytics.setInt(CRASHLYTICS_KEY_PRIORITY, priority);
            Crashlytics.setString(CRASHLYTICS_KEY_TAG, tag);
            Crashlytics.setString(CRASHLYTICS_KEY_MESSAGE, message);

            // A call without a throwable only updates the keys and records no exception.
            if (t != null) {
                Crashlytics.logException(t);
            }
        }
    }
}
