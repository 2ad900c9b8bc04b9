/*
 * Declares the one context through which the call states in this package act: call flags and mute,
 * intents and notifications, the current call record and its result, timers, audio routing, the
 * call view and the current state. States receive it as an argument and keep no per-call fields of
 * their own. They change the flow by passing another shared state instance to setState. The states
 * shown read getCurrentCallId and hand it to getCallSession before hanging up, holding or muting.
 * They then take close delays and end actions from getFlowController.
 */
package app.call.state;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;

import app.contacts.ui.LeadingRtp;
import app.call.resolver.CallServiceResolver;
import app.sound.CallControl;
import app.sound.Call;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;
import net.oblafen.AudioRoute;

public abstract interface CallContext {
	public abstract void setCallFlag(int flag);

	public abstract boolean isCallFlagSet(int flag);

	public abstract void setRingerMuted(boolean muted);

	public abstract void setMicMuted(boolean muted);

	public abstract void sendCallIntent(Intent intent);

	public abstract void launchIntent(Intent intent);

	public abstract void showNotification(int id, Notification notification);

	public abstract void cancelNotification(int id);

	public abstract void setCallInfo(CallLogRecord record);

	public abstract int getCurrentCallId();

	public abstract CallLogRecord getCurrentCall();

	public abstract void setCurrentCall(CallLogRecord record);

	public abstract boolean isConferenceActive();

	/**
	 * CallTimer has the same pair of methods with these parameters: its restartTimer cancels a
	 * pending timer with the same id before posting, while its startTimer leaves a pending one in
	 * place. The states shown call only startTimer and cancelTimer.
	 */
	public abstract void restartTimer(int timerId, int channel, long delay);

	public abstract void startTimer(int timerId, int channel, long delay);

	public abstract void setDisplayName(String name);

	public abstract CallUi getCallView();

	public abstract void setCallType(int type);

	public abstract void setCallEntry(CallLogRecord record);

	/**
	 * Terminate states cancel timers 2 and then 1 on entry, and timer 5 on a new intent or, in
	 * TerminateBindingState, on an incoming session.
	 */
	public abstract void cancelTimer(int timerId);

	public abstract boolean isAudioRouteActive(int route);

	/**
	 * States pass the id from getCurrentCallId, or the channel from an event, and use the returned
	 * session without a null check, so they rely on a session existing for that id.
	 */
	public abstract Call getCallSession(int callId);

	public abstract Intent getCallBroadcast();

	public abstract void stopRingtone();

	public abstract void clearCallState();

	public abstract void updateCallView();

	public abstract int getCallCount();

	public abstract boolean isIncomingCall();

	public abstract String getCallNumber();

	public abstract boolean isMuted();

	public abstract CallControl getAudioController();

	public abstract void setCallMode(int mode);

	public abstract void setCallActive(boolean active);

	public abstract void setSpeakerphone(boolean on);

	public abstract boolean isSpeakerphoneOn();

	public abstract boolean isHeadsetConnected();

	public abstract void setHandsetRoute(boolean enabled);

	public abstract void setSpeakerRoute(boolean enabled);

	public abstract void bindCallSession(Call session, int callId);

	public abstract BaseCallState getState();

	/**
	 * States switch the flow by passing a shared instance from another state's static getter, so
	 * all call data is read back through this context rather than kept in the state.
	 */
	public abstract void setState(BaseCallState state);

	public abstract Intent getIntent();

	public abstract void handleIntent(Intent intent);

	public abstract boolean isContextAlive();

	public abstract boolean isServiceBound();

	public abstract void finishActivity();

	public abstract Service getParent();

	public abstract Handler getHandler();

	public abstract CallServiceResolver getCallIntentFactory();

	public abstract CallHandler.CallListeners getCallEvent();

	public abstract CallLogRecord getCallById(int callId);

	public abstract CpuWakeControl getWakeControl();

	public abstract AudioRoute getCallSettings();

	public abstract void updateCallSettings(AudioRoute settings);

	/**
	 * States pass the CallResult to its getCloseDelay after refreshCallUi has released the
	 * session, then hand the returned delay to endCallAction or endCallAction2.
	 */
	public abstract CommonCallState getFlowController();

	public abstract long getCallDuration();

	public abstract LeadingRtp getCallManager();

	/**
	 * The states write a cause into this same object before or after hangup (0, -3, or -2 with the
	 * exception message), then read it back for the close delay and the cause text.
	 */
	public abstract CallResult getCallResult();

	public abstract boolean isCallActive();

	public abstract boolean isOnHold();

	public abstract void setAutoAnswer(boolean enabled);

	public abstract void stopCallService();

	public abstract void sendMessage(int what, int arg, Object obj);

	public abstract CallLogRecord getCallData();

}
