/*
 * Exposes the graph's non-null monitor instance through getMonitor.
 */
package app.perf.di;

import app.veldevel.e_2;

import androidx.annotation.NonNull;

public interface PerfComponent {

    @NonNull
    e_2 getMonitor();
}
