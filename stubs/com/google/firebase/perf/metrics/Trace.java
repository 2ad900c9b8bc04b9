package com.google.firebase.perf.metrics;

/**
 * Stands in for com.google.firebase.perf.metrics.Trace of firebase-perf (Firebase Performance
 * Monitoring), which the registry does not serve. Nothing is measured or sent: start and stop
 * do nothing.
 */
public class Trace {
    private Trace() {
    }

    public static Trace create(String name) {
        return new Trace();
    }

    public void start() {
    }

    public void stop() {
    }
}
