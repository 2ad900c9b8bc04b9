/*
 * Strips the tel: or sip: prefix from a peer URI to leave a bare user or number part;
 * extractNumber accepts only tel: URIs.
 */
package app.call;

import android.text.TextUtils;

import app.sound.CallControl;

/**
 * Helpers for stripping the scheme and host from tel: and sip: URIs.
 */
public class SipUriParser {

    private static final String[] uriSchemes = { "tel:", "sip:" };

    private CallControl delegate;

    public SipUriParser(CallControl delegate) {
        this.delegate = delegate;
    }

    public static String normalize(String s) {
        return PhoneNumberFormat.formatPhoneNumber(s, null);
    }

    /**
     * Prefix matching is case-sensitive, so "TEL:123" comes back unchanged.
     */
    public static String stripScheme(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        } else if (s.startsWith(uriSchemes[0])) { // tel:
            return s.substring(uriSchemes[0].length());
        } else if (s.startsWith(uriSchemes[1])) { // sip:
            String remains = s.substring(uriSchemes[1].length());
            int atIdx = remains.indexOf("@");
            // Only an "@" past the first character cuts the string: "sip:1234@host" gives "1234",
            // while "sip:@host" keeps "@host".
            if (atIdx > 0) { // if "@" is detected
                remains = remains.substring(0, atIdx); // user part extracted
            }
            return remains;
        } else {
            return s; // returns remains
        }
    }

    /**
     * Any URI not starting with tel:, including sip: ones, yields the empty string; a null peerUri
     * throws NullPointerException.
     */
    public static String extractNumber(String peerUri) {
        String p = "";
        if (peerUri.startsWith(uriSchemes[0])) {
            p = SipUriParser.stripScheme(peerUri);
        }
        return p;
    }

}
