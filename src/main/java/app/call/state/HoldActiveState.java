/*
 * Call state 0720, reached when HoldStartingState sees the hold accepted. A hold request sends the
 * toggle to the session and moves to HoldFinishingState, and hold results are ignored.
 */
package app.call.state;

import app.util.Logger;

public class HoldActiveState extends OnlineActiveState {
	private static HoldActiveState holdActiveInstance;

	public static BaseCallState getOnlineActiveState() {
		if (holdActiveInstance == null) {
			holdActiveInstance = new HoldActiveState();
			Logger.debug("CallActivity#State0720", "create");
		}
		return holdActiveInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0720";
	}

	@Override
	public String getStateCode() {
		return "0720";
	}

	@Override
	public String getStateName() {
		return "Hold - Active";
	}

	@Override
	public void onHoldRequest(CallContext callctx, boolean isChecked) {
		// Unlike OnlineActiveState, this does not check isHeld first.
		callctx.getCallSession(callctx.getCurrentCallId()).setHold(isChecked);
		callctx.setState(HoldFinishingState.getOnlineActiveState());
	}

	@Override
	public void onHoldResult(CallContext callctx, int result, boolean isEnabled) {
		Logger.warning(getLogTag(), "do nothing");
	}
}
