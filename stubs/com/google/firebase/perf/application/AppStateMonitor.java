package com.google.firebase.perf.application;

import android.content.Context;

/**
 * Stands in for com.google.firebase.perf.application.AppStateMonitor of firebase-perf (Firebase
 * Performance Monitoring), which the registry does not serve. It watches no activities, so no
 * cold start is reported.
 */
public class AppStateMonitor {
    private static final AppStateMonitor instance = new AppStateMonitor();

    public interface AppColdStartCallback {
        void onAppColdStart();
    }

    private AppStateMonitor() {
    }

    public static AppStateMonitor getInstance() {
        return instance;
    }

    public void registerActivityLifecycleCallbacks(Context context) {
    }

    public void registerForAppColdStart(AppColdStartCallback callback) {
    }
}
