/*
 * Builds a dependency graph whose result is the monitor returned by getMonitor. The constructor
 * takes seven providers from the module, including those for RemoteConfigComponent,
 * RemoteConfigManager, ConfigResolver and SessionManager, and feeds them together into one
 * combined provider. Callers get an instance through builder, call setModule and then build.
 */
package app.perf.di;

import c2.d;
import c2.f_2;
import c2.h_2;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import e.g_2;

import o0.e_2;

public final class DaggerPerfComponent implements PerfComponent {
    private k5.a_2<r1.b<RemoteConfigComponent>> remoteConfigProvider;

    private k5.a_2<e_2> appProvider;

    private k5.a_2<s1.e_2> installationsProvider;

    private k5.a_2<r1.b<g_2>> transportProvider;

    private k5.a_2<RemoteConfigManager> remoteConfigManagerProvider;

    private k5.a_2<com.google.firebase.perf.config.ConfigResolver> configProvider;

    private k5.a_2<SessionManager> sessionManagerProvider;
    private k5.a_2<app.veldevel.e_2> performanceProvider;

    private DaggerPerfComponent(c2.a_2 module) {
        initialize(module);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final c2.a_2 module) {
        this.appProvider = c2.c_2.a(module);
        this.remoteConfigProvider = c2.e_2.a(module);
        this.installationsProvider = d.a(module);
        this.transportProvider = h_2.a(module);
        this.remoteConfigManagerProvider = f_2.a(module);
        this.configProvider = c2.b.a(module);
        this.sessionManagerProvider = c2.g_2.a(module);
        // The combined provider receives the other seven in this fixed argument order, so all must
        // be assigned before this line; getMonitor reads only this one.
        this.performanceProvider = j5.a_2.a(a2.g_2.a(appProvider, remoteConfigProvider, installationsProvider,
                transportProvider, remoteConfigManagerProvider, configProvider, sessionManagerProvider));
    }

    @Override
    public app.veldevel.e_2 getMonitor() {
        return performanceProvider.get();
    }

    public static final class Builder {
        private c2.a_2 module;

        private Builder() {
        }

        /**
         * The module stored by setModule is passed to j5.b.a with its class and then to the
         * constructor, so setModule is called before build.
         */
        public PerfComponent build() {
            j5.b.a(module, c2.a_2.class);
            return new DaggerPerfComponent(module);
        }

        public Builder setModule(c2.a_2 module) {
            this.module = j5.b.b(module);
            return this;
        }
    }
}
