package app.call.state;

import java.io.IOException;

import app.sound.Call;
import app.util.Logger;

/**
 * The INVITE is sent and the call waits for the answer of the callee. A provisional response
 * leads to OutgoingSessionStartingState, the established session to OnlineActiveState, a failure
 * or a hang-up to the end of the call.
 */
public class OutgoingWaitingSessionState extends BaseCallState {
	private static OutgoingWaitingSessionState outgoingWaitingSessionInstance;

	public static BaseCallState getOutgoingWaitingSessionState() {
		if (outgoingWaitingSessionInstance == null) {
			outgoingWaitingSessionInstance = new OutgoingWaitingSessionState();
			Logger.debug("CallActivity#State0210", "create");
		}
		return outgoingWaitingSessionInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0210";
	}

	@Override
	public String getStateCode() {
		return "0210";
	}

	@Override
	public String getStateName() {
		return "Outgoing - Waiting session";
	}

	@Override
	public void onSessionStarting(CallContext ctx, int callId, int cause, String phrase) {
		ctx.setState(OutgoingSessionStartingState.getOutgoingSessionStartingState());
	}

	@Override
	public void onCallStateUpdated(CallContext ctx, int callId) {
		ctx.getFlowController().onCallConnected(ctx, callId);
	}

	@Override
	public void onSessionFailed(CallContext ctx, int callId, int code, String msg) {
		endCall(ctx, callId, code, msg);
	}

	@Override
	public void onSessionError(CallContext ctx, int callId, int errorType) {
		endCall(ctx, callId, errorType, null);
	}

	@Override
	public void onHangUp(CallContext ctx) {
		int channel = ctx.getCurrentCallId();
		// the user's cancel ends as the 487 that answers it
		int cause = 487;
		String reason = null;
		try {
			ctx.getCallSession(channel).hangup();
		} catch (IOException e) {
			cause = -2;
			reason = e.getMessage();
		}
		endCall(ctx, channel, cause, reason);
	}

	/**
	 * Records the cause, releases the session and ends the call after the close delay of that
	 * cause; the incoming states end their calls the same way.
	 */
	static void endCall(CallContext ctx, int channel, int cause, String reason) {
		CallResult result = ctx.getCallResult();
		result.setCause(cause);
		result.setReason(reason);
		CallUi view = ctx.getCallView();
		if (view != null) {
			view.stopSdt(channel);
			view.updateCauseText(result, ctx.getCurrentCall());
		}
		Call call = ctx.getCallSession(channel);
		if (call != null) {
			call.release();
		}
		CommonCallState flow = ctx.getFlowController();
		flow.endCallAction2(ctx, channel, flow.getCloseDelay(ctx, result), 0);
	}
}
