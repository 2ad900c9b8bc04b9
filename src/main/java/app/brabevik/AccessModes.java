package app.brabevik;

/**
 * Which networks the IMS service may use (setting S_APP_ACCESS_MODE): Wi-Fi only, mobile only,
 * any, VPN only, WiMAX only.
 */
public final class AccessModes {

    public static final int WIFI = 0;
    public static final int MOBILE = 1;
    public static final int ANY = 2;
    public static final int VPN = 3;
    public static final int WIMAX = 4;

    private static final String[] NAMES = {"wifi", "mobile", "any", "vpn", "wimax"};

    /**
     * Names match without regard to case; null or an unknown name gives ANY.
     */
    public static int parseAccessMode(String mode) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(mode)) {
                return i;
            }
        }
        return ANY;
    }

    public static String modeName(int mode) {
        return (mode >= 0 && mode < NAMES.length) ? NAMES[mode] : "<UNKNOWN(" + mode + ")>";
    }

    /**
     * Whether the two setting values name the same mode.
     */
    public static boolean matches(String mode1, String mode2) {
        return parseAccessMode(mode1) == parseAccessMode(mode2);
    }
}
