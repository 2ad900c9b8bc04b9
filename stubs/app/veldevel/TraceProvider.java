package app.veldevel;

import com.google.firebase.perf.metrics.Trace;

/**
 * Stands in for com.google.firebase.perf.FirebasePerformance of firebase-perf (Firebase
 * Performance Monitoring), which the registry does not serve; the app names it
 * app.veldevel.TraceProvider. It hands out traces that measure and send nothing.
 */
public class TraceProvider {
    private static final TraceProvider instance = new TraceProvider();

    private TraceProvider() {
    }

    public static TraceProvider getInstance() {
        return instance;
    }

    /**
     * The app's cold start only makes sure the instance exists.
     */
    public static void onStartupCallback() {
        getInstance();
    }

    public static Trace startTrace(String name) {
        Trace trace = Trace.create(name);
        trace.start();
        return trace;
    }

    public Trace createTrace(String name) {
        return Trace.create(name);
    }
}
