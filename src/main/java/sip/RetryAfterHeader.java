package sip;

import sip.errors.InvalidSyntaxException;

/**
 * Retry-After value: delta-seconds, an optional comment and ";" parameters, e.g.
 * "120 (busy);duration=60".
 */
public class RetryAfterHeader extends ParameterizedHeader {

    private long deltaSeconds;
    private String comment;

    public RetryAfterHeader(String str) throws InvalidSyntaxException {
        String s = str.trim();
        int semi = s.indexOf(';');
        String main = semi == -1 ? s : s.substring(0, semi).trim();
        if (semi != -1) {
            parseParameters(s.substring(semi + 1), ";");
        }
        int paren = main.indexOf('(');
        if (paren != -1) {
            comment = main.substring(paren).trim();
            main = main.substring(0, paren).trim();
        }
        try {
            deltaSeconds = Long.parseLong(main);
        } catch (NumberFormatException e) {
            throw new InvalidSyntaxException("Illegal Retry-After: " + str);
        }
    }

    public long getDeltaSeconds() {
        return deltaSeconds;
    }

    @Override
    public synchronized String toString() {
        return deltaSeconds + (comment == null ? "" : " " + comment) + super.toString();
    }
}
