package sip.session;

import java.util.StringTokenizer;

/**
 * Converts an AMR mode-set between its text form, comma separated modes such as "0,2,7", and the
 * config value, where bit i enables mode i. A config value of 0 stands for all eight modes, as
 * MediaNegotiator reads it.
 */
public final class AmrModeset {

    /**
     * For example, 0x85 gives "0,2,7" and 0 gives "0,1,2,3,4,5,6,7".
     */
    public static String toModesetString(int config) {
        StringBuilder builder = new StringBuilder();
        for (int mode = 0; mode < 8; mode++) {
            if (config == 0 || (config & (1 << mode)) != 0) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(mode);
            }
        }
        return builder.toString();
    }

    /**
     * Tokens that are not a mode from 0 to 7 are skipped; null or empty text gives 0.
     */
    public static int toConfigValue(String modeset) {
        int config = 0;
        if (modeset == null) {
            return config;
        }
        StringTokenizer st = new StringTokenizer(modeset, ",");
        while (st.hasMoreTokens()) {
            try {
                int mode = Integer.parseInt(st.nextToken().trim());
                if (0 <= mode && mode < 8) {
                    config |= 1 << mode;
                }
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        return config;
    }
}
