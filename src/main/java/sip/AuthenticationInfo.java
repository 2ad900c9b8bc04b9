package sip;

import sip.util.HeaderStrings;

/*
 * Authentication-Info: nextnonce="47364c23432d2e131a5fb210812c", ...
 * AuthenticationInfo = "Authentication-Info" HCOLON ainfo ainfo =
 * nextnonce / message-qop / response-auth / cnonce / nonce-count nextnonce =
 * "nextnonce" EQUAL nonce-value response-auth = "rspauth" EQUAL response-digest
 * response-digest = LDQUOT *LHEX RDQUOT
 */
public class AuthenticationInfo extends AuthHeader {
    /**
     * toString writes only these names, in this order. Any other parsed parameter is left out of
     * the output.
     */
    private static final String[] FIELD_NAMES = {"nextnonce", "qop", "rspauth", "cnonce", "nc"};

    public AuthenticationInfo(String str) {
        if (str == null) {
            throw new IllegalArgumentException("str is null");
        }
        parseAuthParameters(str.trim());
    }

    public AuthenticationInfo() {
    }

    @Override
    public Object clone() {
        return (AuthenticationInfo) super.clone();
    }

    /**
     * Returns -1 when nc is absent or not a hex number, and toString then omits nc.
     */
    public long getNonceCount() {
        try {
            return Long.parseLong(this.getParameter("nc"), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (String name : FIELD_NAMES) {
            String value = null;
            // qop is always written unquoted.
            if ("qop".equals(name)) {
                value = getParameter(name);
                if (value == null) {
                    continue;
                }
                sb.append(name).append("=");
            } else if ("nc".equals(name)) {
                long nonceCount = getNonceCount();
                if (nonceCount < 0) {
                    continue;
                }
                // The count is written as eight zero-padded lowercase hex digits, e.g. a count
                // of 10 gives nc=0000000a.
                value = String.format("%08x", nonceCount);
                sb.append("nc=");
            } else {
                value = getParameter(name);
                if (value == null) {
                    continue;
                }
                // A value that is not a token is quoted, and a token goes out bare.
                if (!HeaderStrings.isToken(value)) {
                    sb.append(name).append("=\"").append(value).append("\",");
                    continue;
                } else {
                    sb.append(name).append("=");
                }
            }
            sb.append(value).append(",");
        }
        // This drops the trailing comma left after the last field.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
}
