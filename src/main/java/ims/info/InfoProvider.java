package ims.info;

import net.oblafen.AudioRoute;
import sip.core.SipMessage;
import sip.core2.Endpoint;
import sip.core2.SessionConfig;

import java.net.InetAddress;

/**
 * Typed lookups by integer key, plus enabler state, endpoint, session config and message sending.
 */
public interface InfoProvider {

	String getStringInfo(int keyId);
	int getIntInfo(int keyId);
	InetAddress getAddressInfo(int keyId);
	boolean getBoolInfo(int keyId);
	int getEnablerState(String enablerId);
	AudioRoute getUriInfo(int keyId);
	void setEndpoint(Endpoint endpoint);
	void sendMessage(String target, SipMessage msg);
	void setSessionConfig(SessionConfig config);
	void removeEnabler(String enablerId);

}
