package com.google.firebase.perf.config;

import android.content.Context;

/**
 * Stands in for com.google.firebase.perf.config.ConfigResolver of firebase-perf (Firebase
 * Performance Monitoring), which the registry does not serve. There is no configuration to read.
 */
public class ConfigResolver {
    private static final ConfigResolver instance = new ConfigResolver();

    private ConfigResolver() {
    }

    public static ConfigResolver getInstance() {
        return instance;
    }

    public void setApplicationContext(Context context) {
    }
}
