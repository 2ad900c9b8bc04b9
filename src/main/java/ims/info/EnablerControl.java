/*
 * Bus extension that starts, aborts and queries enablers by id, and sends SIP messages for a named
 * sender. It pairs each pre-incoming start, end and cancel notification with a setter for its
 * listener.
 */
package ims.info;

import app.bridge.CancelListener;
import app.bridge.PendingRequestHandler;
import app.bus.BusException;
import messagebus.Bus;
import sip.core.SipMessage;
import sip.core.SipRequest;

/**
 * Enabler queries and SIP messaging over the bus. Only getEnablerState and sendSipMessage declare
 * BusException.
 */
public interface EnablerControl extends Bus {

	int getEnablerState(String enablerId) throws BusException;
	boolean onEndPreIncoming(int status);
	void onStartPreIncoming(SipRequest request);
	boolean isConnected(String enablerId);
	boolean startEnabler(String enablerId);
	void abortEnabler(String enablerId);
	void setEndPreIncomingListener(PendingRequestHandler listener);
	void onCancel();
	void setStartPreIncomingListener(PendingRequestHandler listener);
	void sendSipMessage(String sender, SipMessage message) throws BusException;
	void setOnCancelListener(CancelListener listener);


}
