/*
 * Thrown by AuthManager.handleChallenge when a realm's challenge fails or uses an unsupported
 * algorithm.
 */
package auth;

import sip.core.SipParseException;

public class AuthException extends SipParseException {

    public AuthException(String message) {
        super(message);
    }

}
