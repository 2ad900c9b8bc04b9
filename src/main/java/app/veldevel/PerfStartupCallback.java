package app.veldevel;

/**
 * Forwards the startup callback to TraceProvider.
 */
public final class PerfStartupCallback implements com.google.firebase.perf.application.a_2.a_3 {
    @Override
    public void a() {
        TraceProvider.onStartupCallback();
    }
}
