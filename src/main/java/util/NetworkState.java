package util;

/**
 * The mode the app is built for, as the app_mode resource names it ("release", "develop" or
 * "internal"). Develop and internal builds are admin builds: they keep the stored log level and
 * offer the admin menu.
 */
public enum NetworkState {
    RELEASE, DEVELOP, INTERNAL, UNDEFINED;

    /** The mode named by the text, in any case; UNDEFINED for null or another name. */
    public static NetworkState of(String mode) {
        if (mode != null) {
            for (NetworkState state : values()) {
                if (state != UNDEFINED && state.name().equalsIgnoreCase(mode.trim())) {
                    return state;
                }
            }
        }
        return UNDEFINED;
    }

    public boolean isAdminMode() {
        return this == DEVELOP || this == INTERNAL;
    }
}
