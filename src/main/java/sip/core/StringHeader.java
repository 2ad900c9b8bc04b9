/*
 * Parse exception type that passes its message string up to SipParseException.
 */
package sip.core;

public class StringHeader extends SipParseException {

    public StringHeader(String string) {
        super(string);
    }
}
