package ims.info;

import net.oblafen.AudioRoute;
import sip.core.SipMessage;
import sip.core2.SessionConfig;

import java.net.InetAddress;

/**
 * Typed lookups by integer key, plus enabler state, and the notices, SIP messages and enabler
 * changes that arrive over the master bus.
 */
public interface InfoProvider {

	String getStringInfo(int keyId);
	int getIntInfo(int keyId);
	InetAddress getAddressInfo(int keyId);
	boolean getBoolInfo(int keyId);
	int getEnablerState(String enablerId);
	AudioRoute getUriInfo(int keyId);
	void onNotice(sip.core2.SipMessage notice);
	void onSipMessage(String enablerId, SipMessage msg);
	void onEnablerUpdate(SessionConfig config);
	void onEnablerDeleted(String enablerId);

}
