package sip.core2;

import java.util.Locale;

/**
 * The use of an option tag (100rel, timer, precondition) as set in the preferences: 0 not used,
 * 1 required (Require), 2 supported (Supported).
 */
public final class PrefValueParser {

    private static final String[] NAMES = {"NONE", "REQUIRED", "SUPPORTED"};

    private PrefValueParser() {
    }

    /**
     * Case does not matter; null and unknown text give -1.
     */
    public static int parseValue(String value) {
        if (value != null) {
            String upper = value.trim().toUpperCase(Locale.US);
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equals(upper)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static String formatValue(int value) {
        return value >= 0 && value < NAMES.length ? NAMES[value] : "<UNKNOWN(" + value + ")>";
    }
}
