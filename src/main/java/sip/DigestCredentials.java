/*
 * Parses and builds digest credentials: an auth scheme followed by comma separated name=value
 * parameters. Parsing splits the scheme off at the first space and hands the rest to
 * parseAuthParameters. The setters store plain parameters, and toString writes them back in the
 * fixed CREDENTIAL_KEYS order, skipping absent ones. The nonce count is kept as decimal text and
 * turned into eight hex digits only when printed.
 */
package sip;

import sip.errors.InvalidSyntaxException;
import sip.util.HeaderStrings;

public class DigestCredentials extends AuthHeader {
    /**
     * Fixes both which parameters toString writes and their order; any other parsed parameter is
     * kept but never printed.
     */
    private static final String[] CREDENTIAL_KEYS = {"username", "realm", "nonce", "uri", "response", "algorithm",
            "cnonce", "opaque", "qop", "nc", "auts"};
    private String authScheme;

    public DigestCredentials(String paramStr) throws InvalidSyntaxException {
        if (paramStr == null) {
            throw new IllegalArgumentException("str is null");
        }
        int index = paramStr.indexOf(" ");
        // A string with no space, or one that starts with a space, has no scheme and is rejected.
        if (index <= 0) {
            throw new InvalidSyntaxException("Illegal credentail. str=[" + paramStr + "]");
        }
        authScheme = paramStr.substring(0, index).trim();
        parseAuthParameters(paramStr.substring(index).trim());
        // nc arrives as hex text; it is kept as decimal text like setNonceCount stores it.
        String nc = getParameter("nc");
        if (nc != null) {
            try {
                // For example "0000001f" is stored as the text "31".
                setLongParameter("nc", Long.parseLong(nc, 16));
            } catch (NumberFormatException e) {
                // Left as received; getNonceCount then reports -1.
            }
        }

    }

    public DigestCredentials() {
    }

    public void setNonceCount(long nonceCount) {
        this.setLongParameter("nc", nonceCount);
    }

    public void setOpaque(String op) {
        this.setParameter("opaque", op);
    }

    public void setQop(String qop) {
        setParameter("qop", qop);
    }

    public void setRealm(String realm) {
        setParameter("realm", realm);
    }

    public void setResponse(String entry) {
        setParameter("response", entry);
    }

    public void setAuthScheme(String auth) {
        this.authScheme = auth;
    }

    public void setUri(String uri) {
        this.setParameter("uri", uri);
    }

    public void setUsername(String user) {
        this.setParameter("username", user);
    }

    @Override
    public Object clone() {
        return (DigestCredentials) super.clone();
    }

    /**
     * A missing nc makes getLong throw NumberFormatException, which maps to -1 so toString leaves
     * nc out.
     */
    public long getNonceCount() {
        try {
            return this.getLong("nc");
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setAlgorithm(String alg) {
        this.setParameter("algorithm", alg);
    }

    /**
     * Codes 1 to 4 match those returned by DigestChallenge.getAlgorithmType, so a challenge's type
     * can be passed straight in. Any other code throws, including the -1 returned for an unknown
     * algorithm.
     */
    public void setAlgorithmType(int alg) {
        String s = null;
        switch (alg) {
            case 1:
                s = "MD5";
                break;
            case 2:
                s = "MD5-sess";
                break;
            case 3:
                s = "AKAv1-MD5";
                break;
            case 4:
                s = "AKAv2-MD5";
                break;
            default:
                throw new IllegalArgumentException("unknown algorithm type");
        }
        setAlgorithm(s);
    }

    public void setAuts(String auts) {
        this.setParameter("auts", auts);
    }

    public void setCnonce(String val) {
        this.setParameter("cnonce", val);
    }

    public void setNonce(String val) {
        this.setParameter("nonce", val);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(authScheme).append(" ");
        for (String name : CREDENTIAL_KEYS) {
            String value = null;
            // algorithm and qop are always written bare, never quoted.
            if ("algorithm".equals(name) || "qop".equals(name)) {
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
                // A count of 1 is written as nc=00000001.
                value = String.format("%08x", nonceCount);
                sb.append("nc=");
            } else {
                value = getParameter(name);
                if (value == null) {
                    continue;
                }
                // Other values are quoted only when they are not a token. The comma is added here
                // because the shared append below is skipped for them.
                if (!HeaderStrings.isToken(value)) {
                    sb.append(name).append("=\"").append(value).append("\",");
                    continue;
                } else {
                    sb.append(name).append("=");
                }
            }
            sb.append(value).append(",");
        }
        // Drops the trailing comma. With no parameters at all it drops the space after the scheme
        // instead, leaving just the scheme.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
