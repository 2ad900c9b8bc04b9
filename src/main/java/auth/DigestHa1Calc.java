/*
 * Supplies the HA1 value for a digest session by asking the session's AuthManager for a credential
 * built from the realm, nonce and cnonce, and adds no extra digest fields.
 */
package auth;

import app.log2.LogSink;
import logging.LoggerFactory;
import sip.DigestCredentials;

public class DigestHa1Calc extends DigestSession {
   private static final LogSink logger =
         LoggerFactory.getLogger(DigestHa1Calc.class);

   public DigestHa1Calc(AuthManager authMgr,
         boolean setNonce) {
      super(authMgr, setNonce);
   }

   @Override
   protected String computeHA1() {
      logger.logInfo("calcHA1");
      String realm = getRealmName();
      String nonce = getNonce();
      String cnonce = getCnonce();
      // Algorithm code 2 selects the nonce-bound form, passing nonce and cnonce into the
      // credential; any other code passes setNonce false and logs only the realm.
      boolean setNonce = (getAlgorithm() == 2)
            ? true
            : false;
      logger.logInfo(setNonce
            ? ("realm=[" + realm + "], nonce=[" + nonce + "], cnonce=["
                  + cnonce + "]")
            : ("realm=[" + realm + "]"));
      AuthIdentity password = getManager().createCredential(
            realm, nonce, cnonce, setNonce);
      return password.getValue();
   }

   @Override
   protected void addDigestExtras(DigestCredentials credentials) {
   }
}
