/*
 * The constructor does all the setup. It gives ConfigResolver the context returned by
 * appContextHolder.j(), registers AppStateMonitor's lifecycle callbacks and a PerfStartupCallback
 * for cold start, and finally starts gauge collection in SessionManager.
 */
package app.veldevel;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.session.SessionManager;

import java.util.concurrent.Executor;

import o0.l_2;

/**
 * Sets up performance monitoring and, when requested, the app start trace.
 */
public class PerfInitializer {
    public PerfInitializer(
            final o0.e_2 appContextHolder,
            @Nullable final l_2 analyticsDeferredProxy,
            final Executor mainExecutor) {
        final Context context = appContextHolder.j();
        com.google.firebase.perf.config.ConfigResolver.getInstance().setApplicationContext(context);
        final com.google.firebase.perf.application.AppStateMonitor perfApplication = com.google.firebase.perf.application.AppStateMonitor.getInstance();
        perfApplication.registerActivityLifecycleCallbacks(context);
        perfApplication.registerForAppColdStart(new PerfStartupCallback());
        // A null analyticsDeferredProxy skips the app start trace entirely. Otherwise
        // AppStartTrace's StartFromBackgroundRunnable runs on mainExecutor.
        if (analyticsDeferredProxy != null) {
            final AppStartTrace appStartTrace = AppStartTrace.getInstance();
            appStartTrace.registerActivityLifecycleCallbacks(context);
            final AppStartTrace.StartFromBackgroundRunnable task = new AppStartTrace.StartFromBackgroundRunnable(appStartTrace);
            mainExecutor.execute(task);
        }
        SessionManager.getInstance().initializeGaugeCollection();
    }
}
