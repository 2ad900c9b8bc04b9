package com.google.firebase.perf.session;

/**
 * Stands in for com.google.firebase.perf.session.PerfSession of firebase-perf (Firebase
 * Performance Monitoring), which the registry does not serve: one performance session.
 */
public class PerfSession {
}
