/*
 * Default behaviour for every call state: subclasses supply a log tag, a state code and a state
 * name, and override only the events their state answers. Each handler that is not overridden logs
 * "do nothing" under the subclass tag. A handler that returns a boolean returns false, so an event
 * sent to a state that does not expect it is logged rather than acted on. A few defaults do real
 * work for all states: Bluetooth audio routing, reporting the call state once RTP is established,
 * and turning a disconnect into a hang-up. Every handler gets the CallContext, which holds the
 * call data it reads or changes.
 */
package app.call.state;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.altaria.android.ims.call.SpitzApplication;

import app.sound.Call;
import app.util.Logger;

public abstract class BaseCallState implements CallState {
	
	/**
	 * Tag for every log line written here, so the log shows which concrete state ignored an event.
	 */
	public abstract String getLogTag();
	/**
	 * Code and name together form the state's toString text.
	 */
	public abstract String getStateCode();
	public abstract String getStateName();
	
	/**
	 * The default entry hook only logs, so a state that needs setup when it becomes current must
	 * override it.
	 */
	public void onEnter(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}
	
	public void onExit(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onScreenChanged(CallContext ctx, boolean isLcdOn) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public boolean onMenuItemSelected(CallContext ctx, MenuItem item) {
		// Returns false by default; states that handle the item override this and return their own
		// result.
		Logger.warn(getLogTag(), "do nothing");
		return false;
	}

	public void onBluetoothConnected(CallContext ctx, boolean isAvailable) {
		// The application object at key 14 is unboxed as a Boolean; when it is false, Bluetooth
		// changes are ignored and the audio route is left as it is.
		if(!(Boolean) SpitzApplication.getObject(14)) { // Do nothing
			Logger.warn(getLogTag(), "do nothing");
			return;
		}
		
		Logger.warn(getLogTag(), "onSessionBluetoothConnected connected=[" + isAvailable
				+ "], isSpeakerOn=[" + ctx.isSpeakerphoneOn() + "]");
		
		// The route follows the link: a connected device (isAvailable true) passes 3 to
		// setRouting, and a lost one passes 2.
		ctx.getAudioController().setRouting(isAvailable ? 3 : 2);
	}

	public void onHeadsetChanged(CallContext ctx, boolean isAvailable) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onPause(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onResume(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onCancelRequest(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}
	
	public void onAnswer(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onDecline(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onHangUp(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onMuteRequest(CallContext ctx, boolean isMute) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void setRouting(CallContext ctx, int route) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onAudioEvent(CallContext ctx, int routing) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onStatusEvent(CallContext ctx, int connectionState) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onDialEvent(CallContext ctx, int status) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onSessionFailed(CallContext ctx, int callId, int code, String msg) {
		Logger.warn(getLogTag(), "do nothing");
	}

	
	public void onSessionError(CallContext ctx, int callId, int errorType) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onHoldResult(CallContext ctx, int callId, boolean isUpdated) {
		Logger.warn(getLogTag(), "do nothing");
	}
	
	public void onTerminate(CallContext ctx, int callId, int sec, int msgId) {
		// Unlike the other defaults, this one logs at info level, not warn.
		Logger.info(getLogTag(), "do nothing");
	}

	public void onRequestSent(CallContext ctx, int endStatus) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onMicPermissionChanged(CallContext ctx, boolean isMicPermissionGranted) {
		// Also logs the granted flag, so the ignored value stays visible in the log.
		Logger.warn(getLogTag(), "onMicPermissionChanged do nothing. isMicPermissionGranted: " + isMicPermissionGranted);
	}
	
	// Menu create
	public boolean onPrepareOptionsMenu(CallContext ctx, Menu menu) {
		Logger.warn(getLogTag(), "do nothing");
		return false;
	}

	public void onRtpSessionEstablished(CallContext ctx, int callId) {
		Logger.debug(getLogTag(), "onRTPSessionEstablished ch=[" + callId + "]");
		// Shared default for all states: the flow controller's sendCallState posts message 6 with
		// the call id and the context's call data, so a state reports an established RTP session
		// without overriding this.
		ctx.getFlowController().sendCallState(ctx, callId);
	}

	public void onChannelEvent(CallContext ctx, int max, int milli) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onStartOutgoing(CallContext ctx, String desc) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onBusConnected(CallContext ctx, String desc) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onIncomingCall(CallContext ctx, Call call) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onInvite(CallContext ctx, Call call) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onRemoteHold(CallContext ctx, boolean isHold) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onNewIntent(CallContext ctx, Intent intent) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onChannelSelected(CallContext ctx, int callId) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onErrorResponse(CallContext ctx, int responseCode, int channel, String msg) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onCallStateUpdated(CallContext ctx, int callId) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public boolean onKeyEvent(CallContext ctx, KeyEvent keyEvent) {
		Logger.warn(getLogTag(), "do nothing");
		return false;
	}
	
	public void onMessage(CallContext ctx, String msg) {
		Logger.warn(getLogTag(), "do nothing");
	}
	
	public void onCallActiveChanged(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onUnregisteredChanged(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onBusDisconnected(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onSessionStarting(CallContext ctx, int callId, int cause, String phrase) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onActivityBind(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onCloseKeypad(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}

	/** Ends the call as the user asks; states in talk disconnect, the others hang up. */
	public void onDisconnect(CallContext ctx) {
		// The call goes through the current object's own onHangUp, so a subclass that overrides
		// only onHangUp also changes what a disconnect does here.
		onHangUp(ctx);
	}

	public void disconnectCall(CallContext ctx) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onSpeakerChanged(CallContext ctx, boolean isOn) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onHoldRequest(CallContext ctx, boolean isHold) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onRemoteResumed(CallContext ctx, int callId) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onHoldAccepted(CallContext ctx, int callId) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onHoldFailed(CallContext ctx, int callId) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onUnholdAccepted(CallContext ctx, int callId) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public void onUnholdFailed(CallContext ctx, int callId) {
		Logger.warn(getLogTag(), "do nothing");
	}

	public String toString() {
		// For IdleCallState this gives "0000 Idle"; SPACE is a compile-time constant, so declaring
		// it below this use is fine.
		return getStateCode() + SPACE + getStateName();
	}
	
	private static final String SPACE = " ";
}
