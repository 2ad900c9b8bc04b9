/*
 * Call state 0920, which keeps TerminateDisconnectingState's entry, key, intent and incoming-call
 * handling but reacts to channel event 1 only.
 */
package app.call.state;

import app.sound.Call;
import app.util.Logger;

public class TerminateEndCardState extends TerminateDisconnectingState {
	private static TerminateEndCardState terminateEndCardInstance;

	public static BaseCallState getTerminateDisconnectingState() {
		if (terminateEndCardInstance == null) {
			terminateEndCardInstance = new TerminateEndCardState();
			Logger.debug("CallActivity#State0920", "create");
		}
		return terminateEndCardInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0920";
	}

	@Override
	public String getStateCode() {
		return "0920";
	}

	@Override
	public String getStateName() {
		return "Terminate - End card";
	}

	/**
	 * Events 2 and 5 do not finish the activity here, unlike in the parent; event 1 still stops
	 * the session on that channel.
	 */
	@Override
	public void onChannelEvent(CallContext cctx, int event, int channelId) {
		switch (event) {
		case 1:
			Call callSession = cctx.getCallSession(channelId);
			callSession.stop();
			break;
		}
	}
}
