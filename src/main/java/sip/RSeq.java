/*
 * Parses and prints three space separated parts: a response number, a CSeq number and a method.
 * For example, "5 101 INVITE" sets the numbers 5 and 101 and passes INVITE to
 * SipMethod.parseMethod.
 */
package sip;

import java.util.StringTokenizer;
import sip.core.SipMethod;
import sip.errors.InvalidSyntaxException;

// rack-value = rseq-num " " cseq-num " " Method

public class RSeq extends Header2 {

    private long responseNumber;
    private long cseqNumber;
    private int method;

    public RSeq(String str) throws InvalidSyntaxException {
        if (str == null) {
            return;
        }

        // Fields start at -1, so parts missing from a short string stay -1. A null string returns
        // before this point and leaves all three at 0.
        responseNumber = -1;
        cseqNumber = -1;
        method = -1;

        StringTokenizer st = new StringTokenizer(str.trim(), " ");

        // count numbers the tokens from 1, and a fourth token throws InvalidSyntaxException. A
        // non-numeric first or second part throws IllegalArgumentException, with the parse error
        // as its cause.
        int count = 1;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (count == 1) {
                try {
                    responseNumber = Long.parseLong(s.trim());
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("illegal rseq part", ex);
                }
            } else if (count == 2) {
                try {
                    cseqNumber = Long.parseLong(s.trim());
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("illegal cseq part", ex);
                }
            } else if (count == 3) {
                method = SipMethod.parseMethod(s.trim());
            } else {
                throw new InvalidSyntaxException("illegal cseq format");
            }
            count++;
        }
    }

    public long getCseqNumber() {
        return cseqNumber;
    }

    public int getMethod() {
        return method;
    }

    public long getResponseNumber() {
        return responseNumber;
    }

    @Override
    public String toString() {
        return "" + responseNumber + " " + cseqNumber + " " + SipMethod.methodName(method);
    }
}
