/*
 * Checked exception holding only a message; caught together with IOException where responses are
 * resent.
 */
package sip.core;

public class SipParseException extends Exception {
   public SipParseException(String msg) {
      super(msg);
   }
}
