package app.veldevel;

public final class PerfConstants {
    /**
     * Boxed FALSE, so readers always get a non-null Boolean.
     */
    public static final Boolean DEFAULT_ENABLED = Boolean.FALSE;
    public static final String VERSION;
    public static final String NAME;

    // Assigned here so the values are not compile-time constants.
    static {
        VERSION = "20.3.3";
        NAME = "FIREPERF";
    }
}
