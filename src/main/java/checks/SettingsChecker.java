package checks;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * Compares a stored setting with another value, to tell whether it changed.
 */
public final class SettingsChecker {

    private SettingsChecker() {
    }

    /**
     * Equal text. With emptyIsNull, null and "" count as the same value (a setting never written
     * and one written empty); without it, null matches only null.
     */
    public static boolean matches(String a, String b, boolean emptyIsNull) {
        if (emptyIsNull && TextUtils.isEmpty(a) && TextUtils.isEmpty(b)) {
            return true;
        }
        return TextUtils.equals(a, b);
    }

    public static boolean isSame(String a, String b, boolean emptyIsNull) {
        return matches(a, b, emptyIsNull);
    }

    public static boolean matchesBytes(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Equal routes (SIP URIs); null matches only null. */
    public static boolean sameRoute(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean sameAddress(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
