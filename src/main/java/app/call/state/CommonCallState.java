package app.call.state;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;

import app.bus.BusException;
import app.call.ContactHelper;
import app.call.resolver.CallServiceResolver;
import app.contacts.ui.ImsActions;
import app.net.HeaderParseException;
import app.sound.Call;
import app.sound.CallControl;
import app.util.DeviceProfile;
import app.util.Logger;
import com.altaria.android.ims.call.provider.CallLogUris;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import net.oblafen.TelUri;
import sip.core.SipAddress;
import sip.core.SipRequest;
import sip.session.ConnectionState;
import sip.core2.RegistrationState;
import sip.session.MaxSessionsException;

/**
 *  The Call controller, shared by the call states.
 */
public class CommonCallState implements CallState {

	/**
	 * Set value of screen
	 * @param ctx parent
	 * @param screen to set
	 */
	public void setScreenState(CallContext ctx, int screen) {
		// Without a view (silent mode), the screen value is kept as a call flag instead of being
		// shown.
		CallUi view = ctx.getCallView();
		if(view != null) {
			view.updateScreen(screen);
		}
		else { // silent
			ctx.setCallFlag(screen);
		}
	}
	
	/**
	 * set a CPU state
	 * @param ctx that holds
	 * @param isOn is true if wake CPU, false is sleep
	 */
	public void wakeupCpu(CallContext ctx, boolean isOn) {
		Logger.debug(TAG, "wakeupCpu: " + isOn);

		CpuWakeControl control = ctx.getWakeControl();
		// true starts the wake control. false only stops its refresh.
		if(isOn) {
			control.start();
		}
		else {
			control.stopRefresh();
		}
	}
	
	public void checkMicPermission(CallContext ctx) {
		// The permission is requested only when it is not already granted.
		if(!((CallHandler) ctx.getHandler()).hasMicPermission()) {
			Logger.info(TAG, "Microphone(RECORD_AUDIO) Permission Denied.");
			((CallHandler) ctx.getHandler()).requestMicPermission();
		}
		else {
			Logger.info(TAG, "Microphone(RECORD_AUDIO) Permission Granted.");
		}
	}
	
	/**
	 * Prepare the view for an incoming call.
	 * @param ctx that holds
	 */
	public void incomingCall(CallContext ctx) {
		Logger.debug(TAG, "incomingCall");
		
		CallUi view = ctx.getCallView();
		
		// close dialogs
		if(view != null) {
			// Dialogs 9, 2, 3, 8, 7 and 6 are the ones this class shows. They are closed, along
			// with 1, before the incoming screen appears.
			view.dismissDialog(9);
			view.dismissDialog(1);
			view.dismissDialog(2);
			view.dismissDialog(3);
			view.dismissDialog(8);
			view.dismissDialog(7);
			view.dismissDialog(6);
		}
		
		setScreenState(ctx, 1);
		
		// Below Android 10, accept stays disabled until showIncomingCall enables it. On Android 10
		// and later it is left as is.
		if(view != null && !DeviceProfile.isAndroid10OrLater(ctx.getParent())) {
			view.setAcceptEnabled(false);
		}
		
		ctx.clearCallState();
		
		checkMicPermission(ctx);
	}
	
	/**
	 * Start the outgoing call to the callee held by the context.
	 * @param ctx that holds
	 */
	public boolean startOutgoingCall(CallContext ctx) {
		Logger.debug(TAG, "outgoingCall");
		
		CallUi view = ctx.getCallView();
		AudioRoute number = ctx.getCallSettings();
		// Anonymity is decided on the callee before the onResolveCallee hook runs.
		boolean isAnonymous = isAnonymousCall(ctx, number);

		onResolveCallee(number);

		try {
			ctx.getCallIntentFactory().prepareOutgoingCall(ctx.getParent(), number);

			// make INVITE
			makeCall(ctx, number, isAnonymous);
		} 
		catch (MaxSessionsException e) {
			// Too many sessions fails without a dialog. Every other failure shows one: 8 for
			// BusException and any other throwable, 7 for IOException, 6 for
			// NotConnectedException.
			Logger.warn(TAG, "failed to create call session", e);
			return false;
		} 
		catch(BusException e) {
			Logger.warn(TAG, "failed to create call session", e);
			view.showDialog(8);
			return false;
		} 
		catch (IOException e) {
			Logger.warn(TAG, "failed to create call session", e);
			view.showDialog(7);
			return false;
		} 
		catch (NotConnectedException e) {
			Logger.warn(TAG, "failed to create call session", e);
			view.showDialog(6);
			return false;
		} 
		catch (Throwable e) {
			Logger.warn(TAG, "failed to create call session", e);
			view.showDialog(8);
			return false;
		}

		// set screen on
		view.setScreenAwake(true);
		view.setCpuAwake(true);
		view.setVoiceCallStream();
		view.startDelayedSdt(0);
		
		return true;
	}

	/**
	 * Make call
	 * @param ctx that holds
	 * @param number for callee
	 * @param isAnonymous whether the caller is hidden
	 * @throws BusException, IOException, MaxSessionsException, NotConnectedException, RuntimeException
	 */
	protected void makeCall(CallContext ctx, AudioRoute number, boolean isAnonymous) throws BusException, IOException, MaxSessionsException, NotConnectedException, RuntimeException {
		CallControl call = ctx.getAudioController();
		try {
			Logger.debug(TAG, "makeCall uri=[" + number + "], isAnonymous=[" + isAnonymous + "]");
			
			// check status: 0 when registered and connected, 3 otherwise
			int screen = 0;
			
			// check ready status
			try {
				int connectionState = call.getTerminalState();
				Logger.debug(TAG, "terminal state=[" + RegistrationState.getName(connectionState) + "]");
				// Only terminal state 1 counts as ready. Either check failing sets screen to 3.
				if(connectionState != 1) { // ignore others, REGISTERED
					Logger.info(TAG, "No active registration.");
					screen = 3;
				}
				
				connectionState = call.getConnectionState();
				Logger.debug(TAG, "connection state=[" + ConnectionState.describeState(connectionState) + "]");
				if(connectionState != 1) {
					Logger.info(TAG, "Terminal is not connected.");
					screen = 3;
				}
			} catch(Exception e) {
				Logger.info(TAG, "IMS service is not ready");
				Logger.debug(TAG, "Internal bus error", e);
				// Errors while querying status propagate to the outer handlers and the caller.
				throw e;
			}
			
			// A screen of 3 aborts with NotConnectedException before any session is created.
			if(screen == 0) {
				// The new session is always bound at channel 0.
				ctx.bindCallSession(call.makeCall(number, isAnonymous, ctx.getCallEvent().callListener), 0);
			}
			else {
				Logger.warn(TAG , "makeCall screen=" + screen);
				throw new NotConnectedException("not connected");
			}
		}
		catch(BusException e) {
			Logger.warn(TAG, "failed to connect beagle", e);
			throw e;
		}
		catch(IOException e) {
			Logger.warn(TAG, "failed to send INVITE", e);
			throw e;
		}
		catch(MaxSessionsException e) {
			// Rethrown without logging. startOutgoingCall logs it.
			throw e;
		}
		catch(RuntimeException e) {
			Logger.warn(TAG, "failed to send INVITE", e);
			throw e;
		}
	}

	/**
	 * Record the caller of an incoming call.
	 * @param ctx
	 * @param call
	 */
	protected void onInvited(CallContext ctx, Call call) {
		// Incoming calls fill record 3, while dialNumber uses record 2.
		CallLogUris.CallLogRecord crecord = ctx.getCallById(3);
		SipAddress caller = call.getCaller();
		Logger.info(TAG, "onInvited: caller=[" + caller + "]");
		onInvitedRecord(ctx, caller, crecord, call.getRequest());
		Logger.verbose(TAG, "onInvited: crecord=[" + crecord + "]");
		ctx.setCallEntry(crecord);
	}
	
	public void onMuteChanged(CallContext ctx, boolean hasPermission) {
		if(!hasPermission) {
			onMicDenied(ctx);
		}
	}

	public void onHoldStateChanged(CallContext ctx, boolean isHold) {
		Logger.verbose(TAG, "onHoldStateChanged isHold: " + isHold);
	}

	public void onWaitingCallChanged(CallContext ctx, boolean isWaiting) {
		// Only a change to waiting acts, and only on the channel 0 session. A missing session is
		// ignored.
		if(isWaiting) {
			Call call = ctx.getCallSession(0);
			if(call != null) {
				call.handleWaitingCall();
			}
		}
	}

	
	/**
	 * Finish the call and return to the idle state.
	 * @param ctx is current context
	 */
	public void finishCall(CallContext ctx) {
		Logger.info(TAG, "finishCall");
		// The activity is finished before the state switches to idle.
		ctx.finishActivity();
	    ctx.setState(IdleCallState.getInstance());
	}
	
	/**
	 * Execute action on terminate. When {@code delay} is greater than 0, show card and wait;
	 * when {@code busy} is greater than 0, play busy tone and dispatch the timer.
	 * @param ctx that holds
	 * @param mode is channel of the call
	 * @param delay is time to wait before finishing
	 * @param busy is time of the busy tone
	 */
	public void endCallAction(CallContext ctx, int mode, int delay, int busy) {
		Logger.verbose(TAG, "endCallAction ch: " + mode + " delay: " + delay + " busy: " + busy);

		Call call = ctx.getCallSession(mode);
		
		BaseCallState nextState;
		// Three paths. delay > 0 shows the end card, starts timer 2 with delay, and goes to
		// TerminateDisconnecting. delay == 0 finishes at once. delay < 0 shows the end card with
		// no finish timer and goes to TerminateEndCard.
		if(delay > 0) { // show card and wait
			setScreenState(ctx, 3);
			if(busy > 0) { // busy
				call.playBusyTone();
				// Timer 1 runs the busy tone and timer 2 the finish. For example, delay 5 and busy
				// 2 start timer 1 with 2 and timer 2 with 5.
				ctx.startTimer(1, mode, busy);
			}
			ctx.startTimer(2, mode, delay);
			nextState = TerminateDisconnectingState.getTerminateDisconnectingState();
		}
		else if(delay == 0) { // finish from here
			if (DeviceProfile.isAndroid10OrLater(ctx.getParent())) {
				// On Android 10 and later, finishCall already sets the idle state, hence the early
				// return.
				finishCall(ctx);
				return;
			} else {
				ctx.finishActivity();
				nextState = IdleCallState.getInstance();
			}
			
		}
		else { // show card immediately
			setScreenState(ctx, 3);
			if(busy > 0) { // busy
				call.playBusyTone();
				ctx.startTimer(1, mode, busy);
			}
			nextState = TerminateEndCardState.getTerminateDisconnectingState();
		}
		
		ctx.setState(nextState);
	}
	
	// When the call is still in progress on the view, show the dialog and end without delay.
	public void endCallAction2(CallContext ctx, int mode, int delay, int busy) {
		CallUi view = ctx.getCallView();
		if(view != null) {
			if(view.canDecline() && view.canAnswer() && view.isCallInProgress()) {
				view.showDialog(9);
				// Forcing -1 takes the end-card path, so no finish timer runs while dialog 9 is
				// shown.
				delay = -1;
			}
		}
		
		// finish
		endCallAction(ctx, mode, delay, busy);
	}
	
	/**
	 * This process starts call timer.
	 * @param ctx
	 */
	public void startCallTimer(CallContext ctx) {
		CallUi view = ctx.getCallView();
		
		if(view != null) {
			view.startCountUp();
		}
		else { // silent
			// Without a view, the current call's duration is reset to 0 instead of counting up.
			ctx.getCurrentCall().setDuration(0L);
		}
	}
	
	/**
	 * Process after call reception.
	 * @param ctx of current
	 * @return Whether reception of a call is possible
	 */
	public boolean startIncomingCall(CallContext ctx, Call call) {
		Logger.debug(TAG, "startIncomingCall");
		
		// The call is bound at channel 0 before ringing is sent. It is bound even if it is
		// rejected below.
		ctx.bindCallSession(call, 0);
	
		CallControl control = ctx.getAudioController();
		// send ringing
		call.sendRinging();
		
		ctx.setRingerMuted(call.isRingerMuted());
		
		int mode = control.getRouting();
		// Only routing 2 sets the handset flag. Any other value clears it.
		if(mode == 2) {
			ctx.setHandsetRoute(true);
		}
		else {
			ctx.setHandsetRoute(false);
		}
		
		onInvited(ctx, call);
		
		// When the service is already bound, the new call is refused. Cause 480 is recorded while
		// 486 is sent, and a failed reject is only logged.
		if(ctx.isServiceBound()) {
			Logger.info(TAG, "onInvited: Calling state is busy. Terminate call.");
			ctx.getCallResult().setCause(480);
			ctx.stopCallService();
			try {
				call.reject(486);
			} 
			catch (IOException e) {
				Logger.verbose(TAG, "onInvited: " + e);
			}
			ctx.finishActivity();
			return false;
		}

		// Reached only when the call is taken.
		control.connectImsService(call);
		Logger.verbose(TAG, "onInvited: end");
		
		return true;
	}
	
	/**
	 * 
	 * @param ctx
	 * @return false if the outgoing call could not be prepared
	 */
	public boolean dialNumber(CallContext ctx, String number) {
		Logger.debug(TAG, "outgoingCall: " + number);
		
		CallControl control = ctx.getAudioController();
		CallUi view = ctx.getCallView();
		CallServiceResolver factory = ctx.getCallIntentFactory();
		Service context = ctx.getParent();

		// resource check
		int max = control.getSessionCount();
		// Any open session (count above 0) refuses the dial without a dialog.
		if(max > 0) {
			Logger.warn(TAG, "Max sessions are already online");
			return false;
		}
		
		CallLogUris.CallLogRecord crecord = ctx.getCallById(2);
		AudioRoute callee = resolveCallee(ctx, number, crecord);
		
		// set callee
		ctx.updateCallSettings(callee);

		Logger.info(TAG, "outgoing call. callee=[" + callee + "]");
		
		// check mode
		if(callee == null || ctx.isHeadsetConnected()) { // It is a invalid number or the head set is connected.
			Logger.warn(TAG, "Failed to outgoing call.");
			view.showDialog(2);
			return false;
		}

		// crecord holds the normalized number here, because resolveCallee sets it before returning
		// non-null.
		if(factory.isSupportedNumber(context, crecord.getNumber())){
			Logger.warn(TAG, "Detour number");
			view.showDialog(3);
			return false;
		}
		
		// The entry is stored only after every check has passed.
		ctx.setCallEntry(crecord);

		control.resumeAudio();

		setScreenState(ctx, 0);
		
		ctx.clearCallState();
		
		return true;
	}
	
	/**
	 * Resolve callee.
	 * @param ctx
	 * @param number SIP URI or phone number
	 * @return URI object
	 */
	protected AudioRoute resolveCallee(CallContext ctx, String number, CallLogUris.CallLogRecord crecord) {
		CallControl control = ctx.getAudioController();

		// phone number
		String normalized = resolveNumber(ctx, number);
		if(normalized == null || normalized.length() == 0) { // abnormal(operation error)
			Logger.error(TAG, "Failed to resolve URI.");
			return null;
		}
		Logger.verbose(TAG, "number=[" + normalized + "]");
		
		// The record gets the normalized number even if parsing fails next.
		crecord.setNumber(normalized);
		
		AudioRoute uri = null;
		try {
			// The raw input is parsed, so a SIP URI is kept as entered. Other URIs are rebuilt
			// from the normalized number.
			uri = AudioRoute.parse(number);
		}
		catch(Exception e) {
			Logger.warn(TAG, "failed to parse URI. data=[" + number + "]", e);
			return null;
		}
		
		if(uri.isSipUri()) {
			Logger.verbose(TAG, "use callee uri=[" + uri + "]");
		}
		else {
			String phoneNumber = normalizePhoneNumber(ctx, normalized);
			if(phoneNumber == null || phoneNumber.length() == 0) {
				Logger.warn(TAG, "Illegal phone number.");
				return null;
			}
			uri = control.createUri(phoneNumber);
			Logger.verbose(TAG, "create callee uri=[" + uri + "]");
		}
		
		return uri;
	}	
	
	/**
	 * Hook called with the callee before an outgoing call is made.
	 */
	protected void onResolveCallee(AudioRoute uri) {
		Logger.debug(TAG, "resolveCallee do nothing");
	}
	

	protected void onInvitedRecord(CallContext ctx, SipAddress caller, CallLogUris.CallLogRecord crecord, SipRequest request) {
		CallServiceResolver factory = ctx.getCallIntentFactory();
		CallControl control = ctx.getAudioController();
		factory.dialCall(ctx.getParent(), control, caller, crecord, request);
	}
	
	/**
	 * Normalize phone number
	 */
	protected String normalizePhoneNumber(CallContext ctx, String number) {
		CallServiceResolver factory = ctx.getCallIntentFactory();
		/** 
		 * Erase visual separators (-.()) and decode URL encoded '+' and '#'.
		 *  '+' (ASCII 43) -> '%2B'
		 *  '#' (ASCII 35) -> '%23'
		 */
		String normalized = number.replace("%2B", "+").replace("%23", "#").replaceAll("[-.()]+", "");
		Logger.verbose(TAG, "Removed visual-separator [" + normalized + "]");

		// Local numbers allow *, #, digits and hex letters. Global numbers are '+' followed by
		// digits only.
		if(normalized.matches("[*#0-9a-fA-F]+")) {
			Logger.verbose(TAG, "Phone number is local");
		}
		else if(normalized.matches("^[+][0-9]+")) {
			Logger.verbose(TAG, "Phone number is global");
		}
		else {
			Logger.verbose(TAG, "Phone number is illegal");
			// Illegal numbers are returned from convertIllegalNumber without getEncodedNumber.
			return factory.normalizeNumber(normalized);
		}
		normalized = factory.getEncodedNumber(normalized);

		return normalized;
	}

	public boolean isAnonymousCall(CallContext ctx, AudioRoute uri) {
		// The resolver decides, given config flag 131073.
		return ctx.getCallIntentFactory().isAnonymousCall(uri, ctx.getAudioController().getBoolConfig(131073));
	}

	/**
	 * Get the number from a tel URI, a SIP URI or a content URI.
	 * @return number, or null if it could not be resolved
	 */
	protected String resolveNumber(CallContext ctx, String number) {
		Context parent = ctx.getParent();
		String result = null;
		AudioRoute uri;
		try {
			uri = AudioRoute.parse(number);
		}
		catch(IllegalArgumentException | HeaderParseException e) {
			Logger.warn(TAG, "failed to parse URI. data=[" + number + "]", e);
			return null;
		}
		
		if(uri.isTelUri()) {
			result = ((TelUri) uri).getNumber();
		}
		else if(uri.isSipUri()) {
			// Only the user part is used. For example, sip:1234@host gives "1234".
			result = ((SipUri) uri).getUser();
		}
		else if(number.startsWith("content:")) {
			Cursor cursor = parent.getContentResolver().query(Uri.parse(number), new String[]{ContactHelper.COLUMN_NUMBER}, null, null, null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					result = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return result;
	}

	public void onStateReset(CallContext ctx) {
	}

	protected void onMicDenied(CallContext ctx) {
	}
	
	public void onCallConnected(CallContext ctx, int channel) {
		ctx.setCallType(channel);
		
		CallUi view = ctx.getCallView();
		Call call = ctx.getCallSession(channel);
		CallControl control = ctx.getAudioController();
		CallHandler handler = (CallHandler) ctx.getHandler();
		CommonCallState flow = ctx.getFlowController();
		
		if(view != null) {
			view.stopSdt(channel);
		}
		
		// mute
		call.setMuted(ctx.isMuted());
		
		// Routing 2 is applied only when the speaker is on. Otherwise the current routing is kept.
		if(ctx.isSpeakerphoneOn()){
			control.setRouting(2);
		}
		
		if(view != null) {
			view.setVoiceCallStream();
		}
		
		// view and timer
		setScreenState(ctx, 2);
		startCallTimer(ctx);
		
		// The state becomes online active before the mic check, so onMicDenied runs in that state.
		ctx.setState(OnlineActiveState.getOnlineActiveState());
		
		// check mic permission
		if(!handler.hasMicPermission()) {
			// Goes through the flow controller, so its override of onMicDenied applies.
			flow.onMicDenied(ctx);
		}
	}

	public void showIncomingCall(CallContext ctx, int channel) {
		ctx.getAudioController().startAudio();
		CallUi view = ctx.getCallView();
		// On Android 10 and later, either the view or only the CPU is woken, then the notification
		// is posted. Below 10, nothing happens without a view.
		if(DeviceProfile.isAndroid10OrLater(ctx.getParent())) {
			if(view != null) {
				view.setRingStream();
				view.setScreenAwake(true);
			}
			else {
				wakeupCpu(ctx, true);
			}
			ctx.setCallMode(channel);
		}
		else if(view != null) {
			view.setRingStream();
			view.setScreenAwake(true);
			view.setCpuAwake(true);
			view.checkRingtone(channel);
			view.setAcceptEnabled(true);
		}
	}

	public boolean isActionIntent(Intent intent) {
		// A null intent or a missing extra gives false.
		String action = (intent != null) ? intent.getStringExtra("extra.action") : null;
		
		return ImsActions.ACTION_ACCEPT_CALL.equals(action);
	}
	
	/**
	 * Get delay to finish after disconnection.
	 * @param ctx that holds
	 * @param result for call
	 * @return delay to finish after disconnection
	 */
	public int getCloseDelay(CallContext ctx, CallResult result) {
		Logger.debug(TAG, "getCloseDelay: result=" + result);
		
		CallControl control = ctx.getAudioController();
		// Results with no case keep -1, which endCallAction treats as an end card with no finish
		// timer.
		int delay = -1;
		switch(result.resolveResult(ctx.getCurrentCall())) {
		case 1:
			delay = control.getIntConfig(1114115);
			break;
		case 2:
			delay = control.getIntConfig(1114116);
			break;
		case 3:
		case 6:
			delay = control.getIntConfig(1114118);
			break;
		case 4:
		case 5:
			delay = control.getIntConfig(1114117);
			break;
		default:
			break;
		}
		
		Logger.debug(TAG, "getCloseDelay: delay=" + delay);
		return delay;
	}

	protected void sendCallState(CallContext ctx, int callId) {
		// Message 6 carries the call id and the context's call data.
		ctx.sendMessage(6, callId, ctx.getCallData());
	}
	
	/**
	 * Log tag.
	 */
	private static final String TAG = "CallActivity#StateCommon";
}
