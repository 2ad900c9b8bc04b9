package app.call.state;

import app.util.Logger;

/**
 * The callee has sent a provisional response (ringing) and the call waits for the answer.
 */
public class OutgoingSessionStartingState extends OutgoingWaitingSessionState {
	private static OutgoingSessionStartingState outgoingSessionStartingInstance;

	public static BaseCallState getOutgoingSessionStartingState() {
		if (outgoingSessionStartingInstance == null) {
			outgoingSessionStartingInstance = new OutgoingSessionStartingState();
			Logger.debug("CallActivity#State0220", "create");
		}
		return outgoingSessionStartingInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0220";
	}

	@Override
	public String getStateCode() {
		return "0220";
	}

	@Override
	public String getStateName() {
		return "Outgoing - Session starting";
	}
}
