package app.call.state;

import app.util.Logger;

/**
 * The incoming call is shown and leading RTP runs; when timer 3 ends the call waits for the user
 * in IncomingAnswerWaitingState.
 */
public class IncomingWaitingSessionState extends IncomingAnswerWaitingState {
	private static IncomingWaitingSessionState incomingWaitingSessionInstance;

	public static BaseCallState getInstance() {
		if (incomingWaitingSessionInstance == null) {
			incomingWaitingSessionInstance = new IncomingWaitingSessionState();
			Logger.debug("CallActivity#State0405", "create");
		}
		return incomingWaitingSessionInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0405";
	}

	@Override
	public String getStateCode() {
		return "0405";
	}

	@Override
	public String getStateName() {
		return "Incoming - Waiting session";
	}

	@Override
	public void onChannelEvent(CallContext ctx, int event, int channelId) {
		if (event == 3) {
			ctx.setState(IncomingAnswerWaitingState.getInstance());
		}
	}
}
