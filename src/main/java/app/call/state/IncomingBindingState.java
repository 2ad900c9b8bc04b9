package app.call.state;

import android.content.Intent;

import app.contacts.ui.LeadingRtp;
import app.util.DeviceProfile;
import app.util.Logger;

/**
 * An incoming call rings and waits for the call screen to bind. Once bound, the screen shows the
 * call and leading RTP starts; with a positive delay C the call waits on timer 3 in
 * IncomingWaitingSessionState, else it waits for the user in IncomingAnswerWaitingState.
 */
public class IncomingBindingState extends BaseCallState {
	private static IncomingBindingState incomingBindingInstance;

	public static BaseCallState getIncomingBindingState() {
		if (incomingBindingInstance == null) {
			incomingBindingInstance = new IncomingBindingState();
			Logger.debug("CallActivity#State0400", "create");
		}
		return incomingBindingInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0400";
	}

	@Override
	public String getStateCode() {
		return "0400";
	}

	@Override
	public String getStateName() {
		return "Incoming - Binding";
	}

	@Override
	public void onNewIntent(CallContext ctx, Intent intent) {
		// Timer 5 waited for this binding.
		ctx.cancelTimer(5);
		CommonCallState flow = ctx.getFlowController();
		flow.incomingCall(ctx);
		// From Android 10 on, the call was shown when it came in.
		if (!DeviceProfile.isAndroid10OrLater(ctx.getParent())) {
			flow.showIncomingCall(ctx, 0);
		}
		LeadingRtp leadingRtp = ctx.getCallManager();
		leadingRtp.startLeadingRtp(false, ctx.getCallIntentFactory().getLocalAddress(ctx.getParent()));
		if (leadingRtp.getDelayC() > 0) {
			ctx.startTimer(3, 0, leadingRtp.getDelayC());
			ctx.setState(IncomingWaitingSessionState.getInstance());
		} else {
			ctx.setState(IncomingAnswerWaitingState.getInstance());
		}
	}

	@Override
	public void onSessionFailed(CallContext ctx, int callId, int code, String msg) {
		OutgoingWaitingSessionState.endCall(ctx, callId, code, msg);
		// cancelled by the caller before the screen bound: a missed call
		ctx.stopCallService();
	}

	@Override
	public void onSessionError(CallContext ctx, int callId, int errorType) {
		OutgoingWaitingSessionState.endCall(ctx, callId, errorType, null);
	}
}
