/*
 * Holds a sequence number and a method code. It is parsed from, and printed as, the number, one
 * space and the method name.
 */
package sip;

import sip.core.SipMethod;
import sip.errors.InvalidSyntaxException;

public class CSeq extends Header2 {

    private long sequence = -1;
    private int methodCode = -1;

    /**
     * Negative numbers or method codes are rejected, while zero is accepted for both.
     */
    public CSeq(long seqnr, int method) {
        if (seqnr < 0) {
            throw new IllegalArgumentException("cseq number must be positive");
        } else if (method < 0) {
            throw new IllegalArgumentException("method must not be null");
        }
        this.sequence = seqnr;
        this.methodCode = method;
    }

    public CSeq(String str) throws InvalidSyntaxException {
        // Splits at the first space: "101 INVITE" gives 101, and the trimmed text after the space
        // goes to SipMethod.parseMethod. A missing space, or a space in first position, is a
        // syntax error.
        int idx = str.indexOf(" ");
        if (idx <= 0) {
            throw new InvalidSyntaxException("illegal cseq format");
        }
        try {
            sequence = Long.parseLong(str.substring(0, idx).trim());
        } catch (NumberFormatException ex) {
            throw new InvalidSyntaxException("illegal cseq number");
        }
        methodCode = SipMethod.parseMethod(str.substring(idx + 1).trim());
    }

    public int getMethod() {
        return methodCode;
    }

    public long getSequenceNumber() {
        return sequence;
    }

    @Override
    public Object clone() {
        return (CSeq) super.clone();
    }

    @Override
    public String toString() {
        return String.valueOf(sequence) + " " + SipMethod.methodName(methodCode);
    }
}
