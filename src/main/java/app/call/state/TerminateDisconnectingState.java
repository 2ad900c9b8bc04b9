/*
 * Call state 0910 for a call that is ending. Entering it moves straight to IdleCallState and
 * finishes the activity. Channel events, the Search key, new intents and an incoming session are
 * still handled if they arrive. TerminateEndCardState extends it and changes only the
 * channel-event handling.
 */
package app.call.state;

import android.content.Intent;
import android.view.KeyEvent;

import app.call.resolver.ResolverHelper;
import app.contacts.ui.LeadingRtp;
import app.sound.Call;
import app.util.DeviceProfile;
import app.util.Logger;
import sip.core2.ProfileRegistry;

public class TerminateDisconnectingState extends BaseCallState {
	private static TerminateDisconnectingState terminateDisconnectingInstance;

	public static BaseCallState getTerminateDisconnectingState() {
		if (terminateDisconnectingInstance == null) {
			terminateDisconnectingInstance = new TerminateDisconnectingState();
			Logger.debug("CallActivity#State0910", "create");
		}
		return terminateDisconnectingInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0910";
	}

	@Override
	public String getStateCode() {
		return "0910";
	}

	@Override
	public String getStateName() {
		return "Terminate - Disconnecting";
	}

	@Override
	public void onChannelEvent(CallContext cctx, int event, int channelId) {
		// Event 1 stops the busy tone on that channel but keeps the activity; events 2 and 5 finish
		// it.
		switch (event) {
		case 1:
			Call callSession = cctx.getCallSession(channelId);
			callSession.stop();
			break;
		case 2:
		case 5:
			cctx.finishActivity();
			break;
		}
	}

	/**
	 * Search is consumed on an NcomFmc profile without the keypad check that OnlineActiveState
	 * makes; other keys are passed on.
	 */
	@Override
	public boolean onKeyEvent(CallContext cctx, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_SEARCH:
			int label = ResolverHelper.getLabel(cctx.getParent());
			if (ProfileRegistry.isNcomFmc(label)) {
				return true;
			}
			break;
		}

		return false;
	}
	
	
	/**
	 * setState to idle comes before finishActivity, so the context already holds IdleCallState
	 * when the finish is requested.
	 */
	@Override
	public void onEnter(CallContext cctx) {
		cctx.cancelTimer(2);
		cctx.cancelTimer(1);
			
		cctx.setState(IdleCallState.getInstance());
		cctx.finishActivity();
	}

	/**
	 * An accepted session brings the view to the front and calls startLeadingRtp(false, local
	 * address). A positive getDelayC arms timer 3 with that delay and waits in
	 * IncomingWaitingSessionState, showing the call early only on Android 10 and later. Zero or
	 * less shows the call at once and waits in IncomingAnswerWaitingState.
	 */
	@Override
	public void onIncomingCall(CallContext cctx, Call session) {
		cctx.cancelTimer(2);
		cctx.cancelTimer(1);
		CommonCallState callFlow = cctx.getFlowController();
		BaseCallState state;
		if (callFlow.startIncomingCall(cctx, session)) {
			if(cctx.getCallView()!=null)
				cctx.getCallView().bringToFront();
			callFlow.incomingCall(cctx);
			if (DeviceProfile.isAndroid10OrLater(cctx.getParent())) {
				cctx.stopRingtone();
			}
		   	LeadingRtp callMgr=cctx.getCallManager();
		   	callMgr.startLeadingRtp(false, cctx.getCallIntentFactory().getLocalAddress(cctx.getParent()));
			if(callMgr.getDelayC() > 0) {
				if (DeviceProfile.isAndroid10OrLater(cctx.getParent())) {
					callFlow.showIncomingCall(cctx, 0);
				}
				cctx.startTimer(3, 0, cctx.getCallManager().getDelayC());
	            state = IncomingWaitingSessionState.getInstance();
			} else {
				callFlow.showIncomingCall(cctx, 0);
				state = IncomingAnswerWaitingState.getInstance();
			}			
		} else {
			Logger.warning(getLogTag(), "failed to incoming call");
			state = IdleCallState.getInstance();
		}

		cctx.setState(state);
	}
	
	/**
	 * Unlike TerminateBindingState, this schedules no close; it finishes the activity only when
	 * isContextAlive returns false.
	 */
	@Override
	public void onNewIntent(CallContext cctx, Intent intent) {
		CallUi callView = cctx.getCallView();
		if (callView != null) {
			callView.syncScreen();
			callView.updateCauseText(cctx.getCallResult(), cctx.getCurrentCall());
			callView.setScreenAwake(false);
			callView.setCpuAwake(false);
		}

		cctx.cancelTimer(5);
		cctx.updateCallView();
		if (!cctx.isContextAlive()) {
			Logger.warning(getLogTag(), "onBinded context is finished. finish CallActivity");
			cctx.finishActivity();
		}
	}
}
