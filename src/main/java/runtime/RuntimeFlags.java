package runtime;

/**
 * Run-time switch that makes CallControl skip loading the call settings, so the framework keeps
 * the values it already holds. The app itself never turns it on.
 */
public final class RuntimeFlags {

    private static volatile boolean enabled = false;

    private RuntimeFlags() {
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
