package logging;

/**
 * Whether settings are read through from their store and the reads logged. Always on: settings
 * kept in the store must reach the enablers.
 */
public final class DebugFlags {

    private DebugFlags() {
    }

    public static boolean isEnabled() {
        return true;
    }
}
