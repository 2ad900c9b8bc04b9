/*
 * Callbacks that drive the slave framework: connection changes, incoming SIP messages, notices,
 * and per-name session queries.
 */
package app.ims;

import sip.core.SipMessage;

import sip.core2.SessionConfig;

public interface SipEventHandler {

  public void onConnectionChanged(boolean connected);

  public void onSipMessage(SipMessage sipMessage);

  public void onNotice(sip.core2.SipMessage message);

  public int getSessionCount(String sessionName);

  public SessionConfig getSessionState(String sessionName);
}
