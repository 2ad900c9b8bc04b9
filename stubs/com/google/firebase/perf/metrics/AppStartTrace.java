package com.google.firebase.perf.metrics;

import android.content.Context;

/**
 * Stands in for com.google.firebase.perf.metrics.AppStartTrace of firebase-perf (Firebase
 * Performance Monitoring), which the registry does not serve. No app start is measured.
 */
public class AppStartTrace {
    private static final AppStartTrace instance = new AppStartTrace();

    private AppStartTrace() {
    }

    public static AppStartTrace getInstance() {
        return instance;
    }

    public void registerActivityLifecycleCallbacks(Context context) {
    }

    public static class StartFromBackgroundRunnable implements Runnable {
        public StartFromBackgroundRunnable(AppStartTrace trace) {
        }

        @Override
        public void run() {
        }
    }
}
