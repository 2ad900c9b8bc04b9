package sip.core2;

/**
 * Where ConfigBase reads the settings it has not cached yet.
 */
public interface ConfigStore {

    /**
     * @return the stored value, or null when there is none
     */
    Object getConfigValue(String enablerId, int key);
}
