/*
 * Subtype of SipParseException, so catch blocks for that type also catch this one.
 */
package sip.core;

public class SipUnsupportedException extends SipParseException {
   public SipUnsupportedException(String s) {
      super(s);
   }
}
