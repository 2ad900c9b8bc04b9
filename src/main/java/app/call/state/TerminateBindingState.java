/*
 * Call state 0900 after a call has ended. Channel event 5 finishes the activity, and a new intent
 * redraws the end screen and schedules the close through the flow controller. An incoming session
 * may start a new call, and both of these last two handlers first cancel timer 5.
 */
package app.call.state;

import android.content.Intent;

import app.sound.Call;
import app.util.DeviceProfile;
import app.util.Logger;

public class TerminateBindingState extends BaseCallState {
	private static TerminateBindingState terminateBindingInstance;

	public static BaseCallState getTerminateBindingState() {
		if (terminateBindingInstance == null) {
			terminateBindingInstance = new TerminateBindingState();
			Logger.debug("CallActivity#State0900", "create");
		}
		return terminateBindingInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0900";
	}

	@Override
	public String getStateCode() {
		return "0900";
	}

	@Override
	public String getStateName() {
		return "Terminate - BindWating";
	}

	@Override
	public void onChannelEvent(CallContext cctx, int event, int channelId) {
		if (event == 5) {
			cctx.finishActivity();
		}
	}

	/**
	 * If the flow controller accepts the session, Android 10 and later stop the ringtone and show
	 * the incoming call at once, while earlier versions only set call mode 0; the state then
	 * becomes IncomingBindingState. A refused session returns to IdleCallState.
	 */
	@Override
	public void onIncomingCall(CallContext cctx, Call session) {
		cctx.cancelTimer(5);
		CommonCallState callFlow = cctx.getFlowController();
		BaseCallState state;
		if (callFlow.startIncomingCall(cctx, session)) {
			if (DeviceProfile.isAndroid10OrLater(cctx.getParent())) {
				cctx.stopRingtone();
				callFlow.showIncomingCall(cctx, 0);
			} else {
				cctx.setCallMode(0);
			}
			state = IncomingBindingState.getIncomingBindingState();
		} else {
			Logger.warning(getLogTag(), "failed to incoming call");
			state = IdleCallState.getInstance();
		}

		cctx.setState(state);
	}

	@Override
	public void onNewIntent(CallContext cctx, Intent intent) {
		cctx.cancelTimer(5);
		CallUi callView = cctx.getCallView();
		callView.updateCauseText(cctx.getCallResult(), cctx.getCurrentCall());
		cctx.updateCallView();
		callView.setScreenAwake(false);
		callView.setCpuAwake(false);
		CommonCallState callFlow = cctx.getFlowController();
		int delay = callFlow.getCloseDelay(cctx, cctx.getCallResult());
		callFlow.endCallAction(cctx, cctx.getCurrentCallId(), delay, 0);
	}
	
}
