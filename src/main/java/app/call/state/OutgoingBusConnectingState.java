package app.call.state;

import android.content.Intent;

import app.util.Logger;

/**
 * The call screen is bound and the outgoing call waits for the framework bus.
 */
public class OutgoingBusConnectingState extends OutgoingBindingState {
	private static OutgoingBusConnectingState outgoingBusConnectingInstance;

	public static BaseCallState getOutgoingBusConnectingState() {
		if (outgoingBusConnectingInstance == null) {
			outgoingBusConnectingInstance = new OutgoingBusConnectingState();
			Logger.debug("CallActivity#State0205", "create");
		}
		return outgoingBusConnectingInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0205";
	}

	@Override
	public String getStateCode() {
		return "0205";
	}

	@Override
	public String getStateName() {
		return "Outgoing - Bus connecting";
	}

	@Override
	public void onNewIntent(CallContext ctx, Intent intent) {
		Logger.warn(getLogTag(), "do nothing");
	}

	@Override
	public void onBusConnected(CallContext ctx, String desc) {
		startCall(ctx);
	}
}
