/*
 * Idle call state, held as one lazily created shared instance. It leaves idle on three events: an
 * outgoing start, a bus connection or an incoming call. Every other event falls through to the
 * logging defaults it inherits.
 */
package app.call.state;

import android.media.AudioManager;

import app.sound.Call;
import app.util.DeviceProfile;
import app.util.Logger;

/**
 * State that means "Idle".
 */
public class IdleCallState extends BaseCallState {
	
	private static IdleCallState instance;
	
	public static BaseCallState getInstance() {
		if(instance == null) {
			instance = new IdleCallState();
			Logger.debug(TAG, "create");
		}
		return instance;
	}
	
	@Override
	public String getLogTag() {
		return TAG;
	}

	@Override
	public String getStateCode() {
		return "0000";
	}

	@Override
	public String getStateName() {
		return "Idle";
	}

	@Override
	public void onStartOutgoing(CallContext ctx, String desc) {
		ctx.setState(OutgoingBindingState.getOutgoingBindingState());
	}

	@Override
	public void onBusConnected(CallContext ctx, String desc) {
		ctx.setState(BusConnectedState.getBusConnectedState());
	}
	
	@Override
	public void onIncomingCall(CallContext ctx, Call call) {
		CommonCallState flow = ctx.getFlowController();
		BaseCallState next = null;
		// startIncomingCall binds the call on channel 0 and sends ringing. It returns false when
		// the call was rejected as busy, and then the state stays Idle. Either way, auto-answer is
		// cleared before the next state is set.
		if(flow.startIncomingCall(ctx, call)) {
			ctx.setAutoAnswer(false);
	
			// On Android 10 or later the incoming call is shown here on channel 0 and the ringtone
			// is stopped; older releases only set the audio mode to normal.
			if(DeviceProfile.isAndroid10OrLater(ctx.getParent())) {
				flow.showIncomingCall(ctx, 0);
				ctx.stopRingtone();
			} 
			else {
				ctx.setCallMode(AudioManager.MODE_NORMAL);
			}
			
			next = IncomingBindingState.getIncomingBindingState();
		}
		else { // fail
			Logger.warn(TAG, "failed to incoming call");
			ctx.setAutoAnswer(false);
			next = getInstance();
		}
		ctx.setState(next);
	}

	private static final String TAG = "CallActivity#State0000";
}
