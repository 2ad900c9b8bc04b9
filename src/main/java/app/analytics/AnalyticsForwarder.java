/*
 * Adapts the EventSink callback to an AnalyticsLogger, passing each event name and optional bundle
 * through unchanged, with the fixed first argument "clx".
 */
package app.analytics;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import connector.AnalyticsLogger;

/**
 * Simple event sink for forwarding events to an {@link AnalyticsLogger}.
 */
public class AnalyticsForwarder implements EventSink {
    @NonNull private final AnalyticsLogger analytics;

    public AnalyticsForwarder(@NonNull AnalyticsLogger analytics) {
        this.analytics = analytics;
    }

    @Override
    public void onEvent(@NonNull String name, @Nullable Bundle bundle) {
        analytics.logEvent("clx", name, bundle);
    }
}
