/*
 * Call state 0610 for a connected call, and the base that the hold states extend. It routes audio,
 * mutes, starts hold, and ends the call on hang-up, disconnect, lost Bluetooth, error responses
 * and session errors. Each ending path records a cause in the shared CallResult, runs
 * refreshCallUi, then asks the flow controller for a close delay and an end action. The subclasses
 * override only hold-related callbacks and their identity strings, so key, menu, routing and
 * ending behaviour is shared.
 */
package app.call.state;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.altaria.android.ims.call.ResourceIds;

import java.io.IOException;

import app.call.resolver.ResolverHelper;
import app.sound.Call;
import app.util.AppUtils;
import app.util.Logger;
import sip.core2.ProfileRegistry;

public class OnlineActiveState extends BaseCallState {
	private static OnlineActiveState onlineActiveInstance;

	public static BaseCallState getOnlineActiveState() {
		if (onlineActiveInstance == null) {
			onlineActiveInstance = new OnlineActiveState();
			Logger.debug("CallActivity#State0610", "create");
		}
		return onlineActiveInstance;
	}

	@Override
	public String getLogTag() {
		return "CallActivity#State0610";
	}

	@Override
	public String getStateCode() {
		return "0610";
	}

	@Override
	public String getStateName() {
		return "Online - Active";
	}

	@Override
	public void onCloseKeypad(CallContext cctx) {
		cctx.getCallView().closeKeypad();
	}

	@Override
	public void onDisconnect(CallContext cctx) {
		disconnectCall(cctx);
	}

	/**
	 * Cause 0 is set before hangup and kept if it succeeds; an IOException replaces it with -2 and
	 * the message. endCallAction2 gets the delay as its third argument and 0 as its fourth, unlike
	 * onSessionError, which passes the delay for both.
	 */
	@Override
	public void disconnectCall(CallContext cctx) {
		int channel = cctx.getCurrentCallId();
		CallResult callResult = cctx.getCallResult();
		Call callSession = cctx.getCallSession(channel);
		try {
			callResult.setCause(0);
			callSession.hangup();
		} catch (IOException e) {
			callResult.setCause(-2);
			callResult.setReason(e.getMessage());
		}
		refreshCallUi(cctx);
		CommonCallState callFlow = cctx.getFlowController();
		int delay = callFlow.getCloseDelay(cctx, callResult);
		callFlow.endCallAction2(cctx, channel, delay, 0);
	}

	/**
	 * Same sequence as disconnectCall, but it records cause -3 and calls endCallAction with the
	 * delay in both the third and fourth arguments.
	 */
	@Override
	public void onHangUp(CallContext cctx) {
		int channel = cctx.getCurrentCallId();

		CallResult callResult = cctx.getCallResult();
		Call callSession = cctx.getCallSession(channel);
		try {
			callResult.setCause(-3);
			callSession.hangup();
		} catch (IOException e) {
			callResult.setCause(-2);
			callResult.setReason(e.getMessage());
		}
		refreshCallUi(cctx);
		CommonCallState callFlow = cctx.getFlowController();
		int delay = callFlow.getCloseDelay(cctx, callResult);
		callFlow.endCallAction(cctx, channel, delay, delay);
	}

	/**
	 * Returning true consumes the key. Search is swallowed only on an NcomFmc profile while the
	 * keypad is open. Back is always consumed after closing any open keypad, so it is not passed
	 * on from this state.
	 */
	@Override
	public boolean onKeyEvent(CallContext cctx, KeyEvent event) {
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			int label = ResolverHelper.getLabel(cctx.getParent());
			if (ProfileRegistry.isNcomFmc(label)) {
				CallUi callView = cctx.getCallView();
				if (callView.isKeypadOpen()) {
					return true;
				}
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			cctx.getCallView().closeKeypadIfOpen();
			return true;
		}
		return false;
	}

	/**
	 * Only the item matching getMenuId opens the settings intent, but true is returned for every
	 * item.
	 */
	@Override
	public boolean onMenuItemSelected(CallContext cctx, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == ResourceIds.StringIds.getMenuId()) {
			Intent intent =
					cctx.getCallIntentFactory().createSettingsIntent(cctx.getParent());
			AppUtils.startActivitySafely(cctx.getParent(), intent);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(CallContext cctx, Menu menu) {
		setMenuItemVisible(menu, ResourceIds.StringIds.getMenuId(), true);
		return true;
	}

	protected void setMenuItemVisible(Menu menu, int itemId, boolean visible) {
		MenuItem item = menu.findItem(itemId);
		if (item != null) {
			item.setVisible(visible);
		}
	}

	/**
	 * Maps the flag onto the routing codes setRouting handles: true gives 2 and false gives 1;
	 * onHeadsetChanged uses 3 for connected.
	 */
	@Override
	public void onSpeakerChanged(CallContext cctx, boolean speakerConnected) {
		cctx.getAudioController().setRouting(speakerConnected ? 2 : 1);
	}

	/**
	 * On connect it marks the call active, enables the speaker button and defers to the base
	 * class. A disconnect is ignored while audio route 6 is active; otherwise it ends the call
	 * like disconnectCall but through endCallAction.
	 */
	@Override
	public void onBluetoothConnected(CallContext cctx, boolean connected) {
		if (connected) {
			cctx.setCallActive(connected);
			CallUi callView = cctx.getCallView();
			if (callView != null) {
				callView.setSpeakerEnabled(connected);
			}
			super.onBluetoothConnected(cctx, connected);
		} else {
			if (cctx.isAudioRouteActive(6)) {
				Logger.debug("CallActivity#State0610", "Ignore Bluetooth SCO disconnected event.");
				return;
			}
			int channel = cctx.getCurrentCallId();
			CallResult callResult = cctx.getCallResult();
			Call callSession = cctx.getCallSession(channel);
			try {
				callResult.setCause(0);
				callSession.hangup();
			} catch (IOException e) {
				callResult.setCause(-2);
				callResult.setReason(e.getMessage());
			}
			refreshCallUi(cctx);
			CommonCallState callFlow = cctx.getFlowController();
			int delay = callFlow.getCloseDelay(cctx, callResult);
			callFlow.endCallAction(cctx, channel, delay, 0);
		}
	}

	@Override
	public void onHeadsetChanged(CallContext cctx, boolean connected) {
		cctx.getAudioController().setRouting(connected ? 3 : 1);
	}

	@Override
	public void onMicPermissionChanged(CallContext cctx, boolean hasPermission) {
		cctx.getFlowController().onMuteChanged(cctx, hasPermission);
	}

	/**
	 * The result argument, not the current call id, is what goes to endCallAction as the channel.
	 */
	@Override
	public void onErrorResponse(CallContext cctx, int result, int error, String message) {
		CallResult callResult = cctx.getCallResult();
		callResult.setCause(error);
		callResult.setReason(message);
		refreshCallUi(cctx);
		CommonCallState callFlow = cctx.getFlowController();
		int delay = callFlow.getCloseDelay(cctx, callResult);
		callFlow.endCallAction(cctx, result, delay, 0);
	}

	@Override
	public void onMuteRequest(CallContext cctx, boolean mute) {
		int channel = cctx.getCurrentCallId();
		Call callSession = cctx.getCallSession(channel);
		callSession.setMuted(mute);
		CallUi callView = cctx.getCallView();
		callView.setMuteEnabled(true);
	}

	/**
	 * The cause must already be in CallResult, since updateCauseText reads it here. The session is
	 * released and the flow controller reset even when there is no view.
	 */
	protected void refreshCallUi(CallContext cctx) {
		CallUi callView = cctx.getCallView();
		cctx.setCurrentCall(cctx.getCurrentCall());
		if (callView != null) {
			callView.updateCauseText(cctx.getCallResult(), cctx.getCurrentCall());
			callView.stopKeyGuard();
			callView.stopCountUp();
			cctx.updateCallView();
			callView.closeKeypadIfOpen();
			callView.setScreenAwake(false);
			callView.setCpuAwake(false);
		}
		Call callSession = cctx.getCallSession(cctx.getCurrentCallId());
		callSession.release();
		CommonCallState flowController = cctx.getFlowController();
		flowController.onStateReset(cctx);
	}

	/**
	 * Routing 1 clears both routes, 2 sets the speaker route, and 3 sets the handset route while
	 * ticking the Bluetooth button. Any other value logs a warning and changes no route, yet the
	 * buttons below are still enabled.
	 */
	@Override
	public void setRouting(CallContext cctx, int routing) {
		CallUi callView = cctx.getCallView();
		switch (routing) {
		case 1:
			cctx.setSpeakerRoute(false);
			cctx.setHandsetRoute(false);
			if (callView != null) {
				callView.setSpeakerChecked(false);
				callView.setBluetoothChecked(false);
			}
			break;
		case 2:
			cctx.setSpeakerRoute(true);
			cctx.setHandsetRoute(false);
			if (callView != null) {
				callView.setSpeakerChecked(true);
				callView.setBluetoothChecked(false);
			}
			break;
		case 3:
			cctx.setSpeakerRoute(false);
			cctx.setHandsetRoute(true);
			if (callView != null) {
				callView.setSpeakerChecked(false);
				callView.setBluetoothChecked(true);
			}
			break;
		default:
			Logger.warning(getLogTag(), "Unknown Routing type");
			break;
		}

		if (callView != null) {
			callView.setBluetoothClickable(true);
			callView.setBluetoothEnabled(true);
			callView.setSpeakerClickable(true);
			callView.setSpeakerEnabled(true);
		}
	}

	/**
	 * Only the cause is written, so reason keeps whatever was set earlier.
	 */
	@Override
	public void onSessionError(CallContext cctx, int channel, int cause) {
		CallResult callResult = cctx.getCallResult();
		callResult.setCause(cause);
		refreshCallUi(cctx);
		CommonCallState callFlow = cctx.getFlowController();
		int delay = callFlow.getCloseDelay(cctx, callResult);
		callFlow.endCallAction2(cctx, channel, delay, delay);
	}

	/**
	 * The request is sent only if the session is not already held; the state then waits in
	 * HoldStartingState for the accepted or failed callback.
	 */
	@Override
	public void onHoldRequest(CallContext callctx, boolean isChecked) {
		int callID = callctx.getCurrentCallId();
		if (!callctx.getCallSession(callID).isHeld()) {
			callctx.getCallSession(callctx.getCurrentCallId()).setHold(isChecked);
			callctx.setState(HoldStartingState.getOnlineActiveState());
		} else {
			Logger.info(getLogTag(), "has been held");
		}
	}

	@Override
	public void onHoldResult(CallContext callctx, int result, boolean isEnabled) {
		int label = ResolverHelper.getLabel(callctx.getParent());
		if (ProfileRegistry.isNcomFmc(label)) {
			int category = ProfileRegistry.getIndex(label);
			if (category > 4 && isEnabled) {
				CallUi callView = callctx.getCallView();
				if (callView != null) {
					callView.initHoldButton();
					callView.setHoldEnabled(false);
				}
				callctx.setState(HeldActiveState.getOnlineActiveState());
			}
		}
	}

	@Override
	public void onNewIntent(CallContext cctx, Intent intent) {
		CallUi callView = cctx.getCallView();
		if (callView != null) {
			callView.syncScreen();
			callView.enableAudioAndKeyGuard();
		}
	}
}
