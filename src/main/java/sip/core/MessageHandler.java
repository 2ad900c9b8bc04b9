/*
 * Single callback that receives a SIP message together with a Connector.
 */
package sip.core;

import app.net.Connector;

public interface MessageHandler {
	void handle(Connector connection, SipMessage msg);
}
