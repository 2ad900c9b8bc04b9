package ims.info;

import app.bridge.BridgeListener;
import app.bridge.PendingRequestHandler;
import app.bus.BusClient;
import app.bus.BusException;
import sip.core.SipMessage;
import sip.core.SipRequest;

/**
 * Enabler queries and SIP messaging over the bus. Only getEnablerState and sendMessage declare
 * BusException.
 */
public interface EnablerControl extends BusClient {

	int getEnablerState(String enablerId) throws BusException;
	boolean isEnabled(int enablerId);
	void handleRequest(SipRequest request);
	boolean isEnablerActive(String enablerId);
	boolean isEnablerEnabled(String enablerId);
	void removeEnabler(String action2);
	void addRequestHandler(PendingRequestHandler requestQueue);
	void onCancel();
	void removeRequestHandler(PendingRequestHandler pendingRequestHandler);
	void sendMessage(String target, SipMessage msg) throws BusException;
	void addListener(BridgeListener listener);


}
