package com.fenriro.b55;

import android.app.Application;

import com.fenriro.b55.utils.CrashlyticsTree;

import timber.log.Timber;

/**
 * Plants the logging tree once, when the app process starts.
 */
public class B55Application extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new CrashlyticsTree());
    }
}
