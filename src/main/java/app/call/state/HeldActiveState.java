/*
 * Call state 0760, entered from OnlineActiveState.onHoldResult when an enabled result arrives on
 * an NcomFmc profile with index above 4. Local hold requests and hold results are ignored here.
 */
package app.call.state;

import app.call.resolver.ResolverHelper;
import app.util.Logger;
import sip.core2.ProfileRegistry;

public class HeldActiveState extends OnlineActiveState {
	private static HeldActiveState heldActiveInstance;

	public static BaseCallState getOnlineActiveState() {
		if (heldActiveInstance == null) {
			heldActiveInstance = new HeldActiveState();
			Logger.debug("CallActivity#State0760", "create");
		}
		return heldActiveInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0760";
	}

	@Override
	public String getStateCode() {
		return "0760";
	}

	@Override
	public String getStateName() {
		return "Held - Active";
	}

	@Override
	public void onHoldRequest(CallContext callctx, boolean isChecked) {
		Logger.warning(getLogTag(), "do nothing");
	}

	@Override
	public void onHoldResult(CallContext callctx, int result, boolean isEnabled) {
		Logger.warning(getLogTag(), "do nothing");
	}

	/**
	 * Only on an NcomFmc profile with index above 4 does the view get its hold button unchecked
	 * and enabled and the state return to OnlineActiveState; otherwise the call stays in this
	 * state.
	 */
	@Override
	public void onRemoteResumed(CallContext callctx, int cause) {
		int label = ResolverHelper.getLabel(callctx.getParent());
		if (ProfileRegistry.isNcomFmc(label)) {
			int category = ProfileRegistry.getIndex(label);
			if (category > 4) {
				CallUi callView = callctx.getCallView();
				if (callView != null) {
					callView.setHoldChecked(false);
					callView.setHoldEnabled(true);
				}
				callctx.setState(OnlineActiveState.getOnlineActiveState());
			}
		}
	}
}
