package app.notification;

/**
 * Static holders filled by register(); each stays null until assigned.
 */
public class ResourceRegistry {
    public static ResourceProvider sourceHolder;
    public static ResourceProvider.UnusedIdSource unusedIdsHolder;
    public static ResourceProvider.MiscIdAccessor miscIdsHolder;
    public static ResourceProvider.ColorIdAccessor colorIdsHolder;
    public static ResourceProvider.StringIdAccessor stringIdsHolder;
    public static ResourceProvider.AnimIdAccessor animIdsHolder;
    public static ResourceProvider.DrawableIdAccessor drawableIdsHolder;
    public static ResourceProvider.NoIdAccessor noIdsHolder;

    public static final void register(ResourceProvider provider) {
        // The provider is stored before any accessor is requested from it.
        sourceHolder = provider;
        unusedIdsHolder = provider.unusedSourceA();
        miscIdsHolder = provider.getMiscIds();
        colorIdsHolder = provider.getColorIds();
        stringIdsHolder = provider.getStringIds();
        animIdsHolder = provider.getAnimIds();
        drawableIdsHolder = provider.getDrawableIds();
        noIdsHolder = provider.getNoIds();
    }
}
