package encoding;

import java.nio.charset.StandardCharsets;

/**
 * Escapes the parts of a SIP URI (RFC 3261 section 25.1): characters outside the set a part
 * allows become %XX of their UTF-8 bytes.
 */
public class UriEncoder {

    private static final String UNRESERVED_MARKS = "-_.!~*'()";
    private static final String PARAM_MARKS = "[]/:&+$";
    private static final String USER_MARKS = "&=+$,;?/";
    private static final String PASSWORD_MARKS = "&=+$,";

    private UriEncoder() {
    }

    /**
     * For uri-parameter names and values.
     */
    public static String encode(String s) {
        return escape(s, PARAM_MARKS);
    }

    public static String encodeUser(String s) {
        return escape(s, USER_MARKS);
    }

    public static String encodePassword(String s) {
        return escape(s, PASSWORD_MARKS);
    }

    private static String escape(String s, String allowed) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || UNRESERVED_MARKS.indexOf(c) >= 0 || allowed.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }
}
