package sip.util;

/**
 * Token and quoted-string rules of SIP header text (RFC 3261 section 25.1).
 */
public class HeaderStrings {

    private static final String TOKEN_MARKS = "-.!%*_+`'~";

    private HeaderStrings() {
    }

    /**
     * True for a non-empty token, and for text that is already a quoted-string, since both can be
     * written out as they are.
     */
    public static boolean isToken(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        if (isQuoted(s)) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || TOKEN_MARKS.indexOf(c) >= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    public static boolean isQuoted(String s) {
        return s != null && s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"';
    }

    /**
     * Empty text is a flag value and is never quoted.
     */
    public static boolean needsQuoting(String s) {
        return s != null && s.length() > 0 && !isToken(s);
    }

    /**
     * Quotes text that is not a token, escaping '"' and '\'. Tokens and quoted text come back
     * unchanged.
     */
    public static String quote(String s) {
        if (!needsQuoting(s)) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Strips the surrounding quotes and the escapes inside them. Other text comes back unchanged.
     */
    public static String unquote(String s) {
        if (!isQuoted(s)) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() - 1) {
                c = s.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * A parameter value as written after "name=": parsed values keep their own quotes, and
     * values with spaces or separators are quoted.
     */
    public static String formatValue(String value) {
        return quote(value);
    }
}
