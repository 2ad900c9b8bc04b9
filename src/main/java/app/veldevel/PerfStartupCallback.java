/*
 * Forwards AppStateMonitor's cold-start callback to the static TraceProvider.onStartupCallback().
 */
package app.veldevel;

public final class PerfStartupCallback implements com.google.firebase.perf.application.AppStateMonitor.AppColdStartCallback {
    @Override
    public void onAppColdStart() {
        TraceProvider.onStartupCallback();
    }
}
