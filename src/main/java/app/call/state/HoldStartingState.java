/*
 * Call state 0710, waiting for the session's answer after OnlineActiveState sent a hold request.
 * On accept it sets notification 4099 on and moves to HoldActiveState; on failure it unchecks the
 * hold button and returns to OnlineActiveState. Either way the hold button is re-enabled, and
 * further hold requests are ignored until an answer arrives.
 */
package app.call.state;

import app.util.Logger;

public class HoldStartingState extends OnlineActiveState {
	private static HoldStartingState holdStartingInstance;

	public static BaseCallState getOnlineActiveState() {
		if (holdStartingInstance == null) {
			holdStartingInstance = new HoldStartingState();
			Logger.debug("CallActivity#State0710", "create");
		}
		return holdStartingInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0710";
	}

	@Override
	public String getStateCode() {
		return "0710";
	}

	@Override
	public String getStateName() {
		return "Hold - Starting";
	}

	@Override
	public void onHoldAccepted(CallContext cctx, int callID) {
		CallUi callView = cctx.getCallView();
		callView.updateNotification(4099, true);
		callView.setHoldEnabled(true);
		cctx.setState(HoldActiveState.getOnlineActiveState());
	}

	@Override
	public void onHoldFailed(CallContext cctx, int callID) {
		CallUi callView = cctx.getCallView();
		callView.setHoldChecked(false);
		callView.setHoldEnabled(true);
		cctx.setState(OnlineActiveState.getOnlineActiveState());
	}

	@Override
	public void onHoldRequest(CallContext callctx, boolean isChecked) {
		Logger.warning(getLogTag(), "do nothing");
	}
}
