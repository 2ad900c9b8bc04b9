package com.google.firebase.perf.config;

/**
 * Stands in for com.google.firebase.perf.config.RemoteConfigManager of firebase-perf (Firebase
 * Performance Monitoring), which the registry does not serve.
 */
public class RemoteConfigManager {
    private RemoteConfigManager() {
    }
}
