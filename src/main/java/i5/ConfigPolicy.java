package i5;

/**
 * How VoIPSettingsAdapter brings the stored settings into CoreConfig.
 */
public final class ConfigPolicy {

    /**
     * CoreConfig keeps the values it holds (its defaults among them) and the stored settings are
     * copied over them; it is never cleared first.
     */
    public static boolean shouldClearConfig() {
        return false;
    }
}
