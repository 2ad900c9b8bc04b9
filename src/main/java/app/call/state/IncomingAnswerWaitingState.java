package app.call.state;

import java.io.IOException;

import app.sound.Call;
import app.util.Logger;

import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;

/**
 * The incoming call waits for the user: an answer accepts the session and the call goes online,
 * a decline rejects it, and a cancel or an error of the session ends it.
 */
public class IncomingAnswerWaitingState extends BaseCallState {
	private static IncomingAnswerWaitingState incomingAnswerWaitingInstance;

	public static BaseCallState getInstance() {
		if (incomingAnswerWaitingInstance == null) {
			incomingAnswerWaitingInstance = new IncomingAnswerWaitingState();
			Logger.debug("CallActivity#State0410", "create");
		}
		return incomingAnswerWaitingInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0410";
	}

	@Override
	public String getStateCode() {
		return "0410";
	}

	@Override
	public String getStateName() {
		return "Incoming - Answer waiting";
	}

	@Override
	public void onAnswer(CallContext ctx) {
		// Leading RTP stops before the session is answered.
		ctx.getCallManager().stopLeadingRtp();
		Call call = ctx.getCallSession(0);
		try {
			call.answer();
		} catch (IOException e) {
			OutgoingWaitingSessionState.endCall(ctx, 0, -2, e.getMessage());
			return;
		}
		// the answered call is listed as incoming, no longer as missed
		CallLogRecord record = ctx.getCurrentCall();
		if (record.getType() == 3) {
			record.setType(1);
		}
		ctx.getAudioController().setRouting(1);
		ctx.getFlowController().onCallConnected(ctx, 0);
	}

	@Override
	public void onDecline(CallContext ctx) {
		ctx.getCallManager().stopLeadingRtp();
		// 480: the refused incoming call, which CallResult reads as rejected
		int cause = 480;
		String reason = null;
		try {
			ctx.getCallSession(0).reject(603);
		} catch (IOException e) {
			cause = -2;
			reason = e.getMessage();
		}
		OutgoingWaitingSessionState.endCall(ctx, 0, cause, reason);
	}

	/**
	 * The caller cancelled the call: it is counted and notified as a missed call.
	 */
	@Override
	public void onSessionFailed(CallContext ctx, int callId, int code, String msg) {
		ctx.getCallManager().stopLeadingRtp();
		OutgoingWaitingSessionState.endCall(ctx, callId, code, msg);
		ctx.stopCallService();
	}

	@Override
	public void onSessionError(CallContext ctx, int callId, int errorType) {
		onSessionFailed(ctx, callId, errorType, null);
	}
}
