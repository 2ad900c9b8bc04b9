package app.call.state;

import android.content.Intent;

import app.util.Logger;

/**
 * An outgoing call waits for the call screen to bind. The call is made once both the screen and
 * the framework bus are there; without the bus it waits in OutgoingBusConnectingState.
 */
public class OutgoingBindingState extends BaseCallState {
	private static OutgoingBindingState outgoingBindingInstance;

	public static BaseCallState getOutgoingBindingState() {
		if (outgoingBindingInstance == null) {
			outgoingBindingInstance = new OutgoingBindingState();
			Logger.debug("CallActivity#State0200", "create");
		}
		return outgoingBindingInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0200";
	}

	@Override
	public String getStateCode() {
		return "0200";
	}

	@Override
	public String getStateName() {
		return "Outgoing - Binding";
	}

	@Override
	public void onNewIntent(CallContext ctx, Intent intent) {
		if (ctx.getAudioController().isBusConnected()) {
			startCall(ctx);
		} else {
			ctx.setState(OutgoingBusConnectingState.getOutgoingBusConnectingState());
		}
	}

	@Override
	public void onBusConnected(CallContext ctx, String desc) {
		// Before the call screen has bound, the call is made from onNewIntent.
		if (ctx.getCallView() != null) {
			startCall(ctx);
		}
	}

	@Override
	public void onHangUp(CallContext ctx) {
		ctx.getFlowController().finishCall(ctx);
	}

	/**
	 * Dials the number of the start intent and sends the INVITE; on failure the flow controller
	 * has shown the dialog and the call goes back to idle.
	 */
	protected void startCall(CallContext ctx) {
		CommonCallState flow = ctx.getFlowController();
		if (flow.dialNumber(ctx, ctx.getIntent().getDataString()) && flow.startOutgoingCall(ctx)) {
			ctx.setState(OutgoingWaitingSessionState.getOutgoingWaitingSessionState());
		} else {
			ctx.setState(IdleCallState.getInstance());
		}
	}
}
