package com.google.firebase.perf.session;

/**
 * Stands in for com.google.firebase.perf.session.SessionManager of firebase-perf (Firebase
 * Performance Monitoring), which the registry does not serve. No gauges are collected.
 */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public void initializeGaugeCollection() {
    }
}
