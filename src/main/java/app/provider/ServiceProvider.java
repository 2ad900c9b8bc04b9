/*
 * Singleton provider of the primary Service: get delegates to provideService, which builds one
 * through Providers.createPrimary and returns what i.d.c gives back for it.
 */
package app.provider;

public final class ServiceProvider implements i.b<Service> {

    private static final class Holder {
        private static final ServiceProvider INSTANCE = new ServiceProvider();
    }

    public static ServiceProvider getInstance() {
        return Holder.INSTANCE;
    }

    public static Service provideService() {
        return i.d.c(
                Providers.createPrimary(),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    @Override
    public Service get() {
        return provideService();
    }
}
