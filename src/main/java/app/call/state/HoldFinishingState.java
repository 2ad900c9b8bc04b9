/*
 * Call state 0730, waiting for the session's answer to an unhold request. An accept returns to
 * OnlineActiveState, a failure re-checks the hold button and goes back to HoldActiveState, and
 * hold requests or results arriving meanwhile are ignored.
 */
package app.call.state;

import app.util.Logger;

public class HoldFinishingState extends OnlineActiveState {
	private static HoldFinishingState holdFinishingInstance;

	public static BaseCallState getOnlineActiveState() {
		if (holdFinishingInstance == null) {
			holdFinishingInstance = new HoldFinishingState();
			Logger.debug("CallActivity#State0730", "create");
		}
		return holdFinishingInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0730";
	}

	@Override
	public String getStateCode() {
		return "0730";
	}

	@Override
	public String getStateName() {
		return "Hold - Finishing";
	}

	@Override
	public void onHoldRequest(CallContext callctx, boolean isChecked) {
		Logger.warning(getLogTag(), "do nothing");
	}

	@Override
	public void onHoldResult(CallContext callctx, int result, boolean isEnabled) {
		Logger.warning(getLogTag(), "do nothing");
	}

	@Override
	public void onUnholdAccepted(CallContext cctx, int callID) {
		CallUi callView = cctx.getCallView();
		// Passes false for the same notification id 4099 that HoldStartingState sets to true when
		// hold is accepted; the view is used without a null check.
		callView.updateNotification(4099, false);
		callView.setHoldEnabled(true);
		cctx.setState(OnlineActiveState.getOnlineActiveState());
	}

	@Override
	public void onUnholdFailed(CallContext cctx, int callID) {
		CallUi callView = cctx.getCallView();
		callView.setHoldChecked(true);
		callView.setHoldEnabled(true);
		cctx.setState(HoldActiveState.getOnlineActiveState());
	}
}
