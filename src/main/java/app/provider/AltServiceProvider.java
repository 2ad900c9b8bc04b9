/*
 * Singleton provider of the fallback Service: get delegates to provideAltService, which builds one
 * through Providers.createFallback and returns what i.d.c gives back for it.
 */
package app.provider;

public final class AltServiceProvider implements i.b<Service> {

    private static final class AltHolder {
        private static final AltServiceProvider INSTANCE = new AltServiceProvider();
    }

    public static AltServiceProvider getInstance() {
        return AltHolder.INSTANCE;
    }

    public static Service provideAltService() {
        return i.d.c(
                Providers.createFallback(),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    @Override
    public Service get() {
        return provideAltService();
    }
}
