package com.garrebex.voip.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import app.util.Logger;
import app.voip.bridge.ImsSettingsHandler;

import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

import java.io.IOException;
import java.net.Socket;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Measures the network quality by the time a connection to the server takes: connected within
 * the threshold is good, slower or failing is bad. Monitors run for incoming calls, for the call
 * in progress and on the manual monitoring screen; listeners hear each change on the main thread.
 * The debug settings give the interval (s), connect timeout (ms), threshold (ms) and the length of
 * a manual monitoring (s).
 */
public class NetworkMonitor {

    private static final String TAG = "NetworkMonitor";

    public enum Quality {
        GOOD, BAD
    }

    public enum MonitorStatus {
        GOOD, BAD, UNKNOWN, EXPIRED
    }

    public interface Listener {
        void onQualityChanged(Quality quality);
    }

    public interface MonitorStatusListener {
        void onStatusChanged(MonitorStatus status);
    }

    /**
     * What a monitor runs for: waiting for incoming calls, or the call in progress.
     */
    public enum Target {
        INCOMING, CALL;

        public void startMonitor(NetworkMonitor monitor, Listener listener) {
            monitor.start(this, listener);
        }

        public void stopMonitor(NetworkMonitor monitor) {
            monitor.stop(this);
        }

        public void startCallMonitor(NetworkMonitor monitor, Listener listener) {
            monitor.start(this, listener);
        }

        public void stopCallMonitor(NetworkMonitor monitor) {
            monitor.stop(this);
        }
    }

    private final Context context;
    private final ConnectionFactory factory;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Map<Target, Listener> listeners = new EnumMap<Target, Listener>(Target.class);
    private MonitorStatusListener statusListener;
    private long manualDeadline;
    private Quality lastQuality;
    private ScheduledFuture<?> probeTask;

    private int interval;
    private int timeout;
    private int threshold;
    private int duration;

    public NetworkMonitor(Context context, ConnectionFactory factory) {
        this.context = context;
        this.factory = factory;
        reloadSettings();
    }

    private int readSetting(ImsSettingsHandler settings, int key, int defval) {
        int value = settings.getIntValue(ImsConstants.LABEL, key);
        return value > 0 ? value : defval;
    }

    public synchronized void reloadSettings() {
        ImsSettingsHandler settings = new ImsSettingsHandler(context);
        interval = readSetting(settings, PrefKeys.MONITOR_DEBUG_FIRST, 10);
        timeout = readSetting(settings, PrefKeys.MONITOR_DEBUG_SECOND, 3000);
        threshold = readSetting(settings, PrefKeys.MONITOR_DEBUG_THIRD, 1000);
        duration = readSetting(settings, PrefKeys.MONITOR_DEBUG_FOURTH, 60);
        if (probeTask != null) {
            probeTask.cancel(false);
            probeTask = null;
            schedule();
        }
    }

    synchronized void start(Target target, Listener listener) {
        Logger.debug(TAG, "start monitor: " + target);
        listeners.put(target, listener);
        lastQuality = null;
        schedule();
    }

    synchronized void stop(Target target) {
        Logger.debug(TAG, "stop monitor: " + target);
        listeners.remove(target);
        cancelIfIdle();
    }

    /**
     * Reports the status every interval until the monitoring length has passed, then EXPIRED.
     */
    public synchronized void startManualMonitoring(MonitorStatusListener listener) {
        statusListener = listener;
        manualDeadline = System.currentTimeMillis() + duration * 1000L;
        schedule();
    }

    public synchronized void stopManualMonitoring() {
        statusListener = null;
        cancelIfIdle();
    }

    private void schedule() {
        if (probeTask == null) {
            probeTask = executor.scheduleWithFixedDelay(this::probe, 0, interval, TimeUnit.SECONDS);
        }
    }

    private void cancelIfIdle() {
        if (listeners.isEmpty() && statusListener == null && probeTask != null) {
            probeTask.cancel(false);
            probeTask = null;
        }
    }

    private boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetwork() != null;
    }

    private Quality measure() {
        long start = System.currentTimeMillis();
        try (Socket socket = factory.connect(timeout)) {
            long elapsed = System.currentTimeMillis() - start;
            Logger.verbose(TAG, "connected in " + elapsed + " ms");
            return elapsed <= threshold ? Quality.GOOD : Quality.BAD;
        } catch (IOException e) {
            Logger.debug(TAG, "failed to connect: " + e.getMessage());
            return Quality.BAD;
        }
    }

    private void probe() {
        boolean network = hasNetwork();
        final Quality quality = network ? measure() : Quality.BAD;
        synchronized (this) {
            if (quality != lastQuality) {
                lastQuality = quality;
                for (final Listener listener : listeners.values()) {
                    mainHandler.post(() -> listener.onQualityChanged(quality));
                }
            }
            final MonitorStatusListener manual = statusListener;
            if (manual != null) {
                final MonitorStatus status;
                if (System.currentTimeMillis() >= manualDeadline) {
                    status = MonitorStatus.EXPIRED;
                    statusListener = null;
                    cancelIfIdle();
                } else if (!network) {
                    status = MonitorStatus.UNKNOWN;
                } else {
                    status = (quality == Quality.GOOD) ? MonitorStatus.GOOD : MonitorStatus.BAD;
                }
                mainHandler.post(() -> manual.onStatusChanged(status));
            }
        }
    }
}
