package sip;

import java.util.StringTokenizer;
import sip.errors.InvalidSyntaxException;
import sip.util.HeaderStrings;

/**
 * WWW-Authenticate: header or Proxy-Authenticate:
 * <p>
 * str is of the form:Digest realm="INVALID_REALM", domain=<uriList>,
 * nonce="random-data", opaque="random-data", stale=false,
 * algorithm=algorithmName, qoplist= "random-data"
 * <p>
 * challenge = ("Digest" LWS digest-cln *(COMMA digest-cln) /
 * other-challenge other-challenge = auth-scheme LWS auth-param
 * *(COMMA auth-param) digest-cln = realm / domain / nonce / opaque / stale /
 * algorithm / qop-options / auth-param realm = "realm" EQUAL realm-value
 * realm-value = quoted-string domain = "domain" EQUAL LDQUOT URI *( 1*SP URI )
 * RDQUOT URI = absoluteURI / abs-path nonce = "nonce" EQUAL nonce-value
 * nonce-value = quoted-string opaque = "opaque" EQUAL quoted-string stale =
 * "stale" EQUAL ( "true" / "false" ) algorithm = "algorithm" EQUAL (
 * "MD5" / "MD5-sess" / token ) qop-options = "qop" EQUAL LDQUOT qop-value
 * *("," qop-value) RDQUOT qop-value = "auth" / "auth-int" / token
 */
public class DigestChallenge extends AuthHeader {
    /**
     * Holds the text before the first space, e.g. "Digest".
     */
    private String authScheme = null;

    /**
     * Constructor.
     */
    public DigestChallenge(String str) throws InvalidSyntaxException {
        if (str == null) {
            throw new IllegalArgumentException("str is null");
        } else {
            // The scheme ends at the first space. index <= 0 rejects input with no space or with a
            // leading space. For example, "Digest realm=\"a\"" gives scheme "Digest" and
            // parameters "realm=\"a\"".
            int index = str.indexOf(" ");
            if (index <= 0) {
                throw new InvalidSyntaxException("Illegal challenge. str=[" + str + "]");
            } else {
                authScheme = str.substring(0, index).trim();
                parseAuthParameters(str.substring(index).trim());
            }
        }
    }

    /**
     * Returns the unquoted realm.
     */
    public String getRealm() {
        return getUnquotedParameter("realm");
    }

    /**
     * Only a case-insensitive "true" counts as stale. A missing value or any other value gives
     * false.
     */
    public boolean isStale() {
        String mv = getUnquotedParameter("stale");
        if (mv == null) {
            return false;
        }
        return Boolean.parseBoolean(mv);
    }

    @Override
    public Object clone() {
        return (DigestChallenge) super.clone();
    }

    public String getAlgorithm() {
        return getUnquotedParameter("algorithm");
    }

    /**
     * The codes match DigestCredentials.setAlgorithmType: 1 MD5, 2 MD5-sess, 3 AKAv1-MD5, 4
     * AKAv2-MD5. Names are compared ignoring case. A missing algorithm counts as MD5, and an
     * unknown name gives -1.
     */
    public int getAlgorithmType() {
        String alg = getAlgorithm();
        if (alg == null) {
            return 1;
        }
        if ("AKAv1-MD5".equalsIgnoreCase(alg)) {
            return 3;
        }
        if ("AKAv2-MD5".equalsIgnoreCase(alg)) {
            return 4;
        }
        if ("MD5".equalsIgnoreCase(alg)) {
            return 1;
        }
        if ("MD5-sess".equalsIgnoreCase(alg)) {
            return 2;
        }
        return -1;
    }

    /**
     * toString writes only these parameters, in this order. Any other parameter is not written.
     */
    private static final String[] CHALLENGE_KEYS = {"realm", "domain", "nonce", "opaque", "stale", "algorithm", "qop"};

    public String getNonce() {
        return getUnquotedParameter("nonce");
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(authScheme).append(" ");
        for (String name : CHALLENGE_KEYS) {
            String value = null;

            // algorithm and stale always go out unquoted. The other values are quoted unless they
            // are tokens.
            if ("algorithm".equals(name) || "stale".equals(name)) {
                value = getParameter(name);
                if (value == null) {
                    continue;
                }
            } else {
                value = getParameter(name);
                if (value == null) {
                    continue;
                }
                if (!HeaderStrings.isToken(value)) {
                    sb.append(name).append("=\"").append(value).append("\",");
                    continue;
                }
            }

            sb.append(name).append("=");
            sb.append(value).append(",");
        }
        // This removes the trailing comma after the last parameter.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Returns the unquoted opaque value.
     */
    public String getOpaque() {
        return getUnquotedParameter("opaque");
    }

    public String getQop() {
        return getUnquotedParameter("qop");
    }

    /**
     * Returns the offered qop values as bits: 1 for auth, 2 for auth-int.
     */
    public int getQopOptions() {
        String qop = getQop();
        if (qop == null || qop.length() == 0) {
            return 0;
        }
        // For example, "auth,auth-int" gives 3. Unrecognised values add no bit.
        StringTokenizer toks = new StringTokenizer(qop, ",");
        int options = 0;
        while (toks.hasMoreTokens()) {
            String option = toks.nextToken();
            if ("auth".equalsIgnoreCase(option)) {
                options |= 1;
            } else if ("auth-int".equalsIgnoreCase(option)) {
                options |= 2;
            }
        }
        return options;
    }
}
