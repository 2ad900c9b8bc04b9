/*
 * Holds seven providers, one for each TraceProvider constructor argument. Neither the constructor
 * nor create reads any value from them. Each get() call reads one value from every provider and
 * passes them to newInstance, which constructs a new TraceProvider, so every get() returns a
 * separate instance.
 */
package app.veldevel;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

/**
 * Builds a {@link TraceProvider} from the providers of its dependencies.
 */
public final class PerfComponentFactory implements k5.a_2 {
    /**
     * The field order matches the TraceProvider constructor's parameter order, which get() relies
     * on when it passes the values along.
     */
    private final k5.a_2<o0.e_2> contextProvider;
    private final k5.a_2<r1.b<RemoteConfigComponent>> remoteConfigProvider;
    private final k5.a_2<s1.e_2> installationsProvider;
    private final k5.a_2<r1.b<e.g_2>> transportFactoryProvider;
    private final k5.a_2<RemoteConfigManager> remoteConfigManagerProvider;
    private final k5.a_2<com.google.firebase.perf.config.ConfigResolver> configProvider;
    private final k5.a_2<SessionManager> sessionManagerProvider;

    public PerfComponentFactory(
            final k5.a_2<o0.e_2> contextProvider,
            final k5.a_2<r1.b<RemoteConfigComponent>> remoteConfigProvider, final k5.a_2<s1.e_2> installationsProvider,
            final k5.a_2<r1.b<e.g_2>> transportFactoryProvider,
            final k5.a_2<RemoteConfigManager> remoteConfigManagerProvider,
            final k5.a_2<com.google.firebase.perf.config.ConfigResolver> configProvider,
            final k5.a_2<SessionManager> sessionManagerProvider) {
        this.contextProvider = contextProvider;
        this.remoteConfigProvider = remoteConfigProvider;
        this.installationsProvider = installationsProvider;
        this.transportFactoryProvider = transportFactoryProvider;
        this.remoteConfigManagerProvider = remoteConfigManagerProvider;
        this.configProvider = configProvider;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    /**
     * Same as calling the constructor, with the arguments in the same order.
     */
    public static PerfComponentFactory create(
            final k5.a_2<o0.e_2> contextProvider,
            final k5.a_2<r1.b<RemoteConfigComponent>> remoteConfigProvider, final k5.a_2<s1.e_2> installationsProvider,
            final k5.a_2<r1.b<e.g_2>> transportFactoryProvider,
            final k5.a_2<RemoteConfigManager> remoteConfigManagerProvider,
            final k5.a_2<com.google.firebase.perf.config.ConfigResolver> configProvider,
            final k5.a_2<SessionManager> sessionManagerProvider) {
        return new PerfComponentFactory(contextProvider, remoteConfigProvider, installationsProvider,
                transportFactoryProvider, remoteConfigManagerProvider, configProvider,
                sessionManagerProvider);
    }

    /**
     * Builds a TraceProvider directly from already-resolved values, bypassing the providers.
     */
    public static TraceProvider newInstance(
            final o0.e_2 appContextHolder,
            final r1.b<RemoteConfigComponent> remoteConfig,
            final s1.e_2 installations,
            final r1.b<e.g_2> transportFactory, final RemoteConfigManager remoteConfigManager,
            final com.google.firebase.perf.config.ConfigResolver config, final SessionManager sessionManager) {
        return new TraceProvider(appContextHolder, remoteConfig, installations, transportFactory, remoteConfigManager, config,
                sessionManager);
    }

    @Override
    public TraceProvider get() {
        // Each provider's get() is called exactly once per call, in field order.
        return newInstance(this.contextProvider.get(), this.remoteConfigProvider.get(),
                this.installationsProvider.get(), this.transportFactoryProvider.get(),
                this.remoteConfigManagerProvider.get(), this.configProvider.get(),
                this.sessionManagerProvider.get());
    }
}
