/*
 * Records a numeric call state after each call lifecycle callback and pushes it to
 * MediaCommandSender, together with a CallStateInfo snapshot from CallDataHelper.getCallState. It
 * sets 3 when an outgoing call starts, 4 when an incoming call is accepted, 5 when a call connects
 * or its hold state changes, and 0 when a call ends.
 */
package app.call.service;

import app.call.state.CallContext;
import app.call.state.CommonCallState;
import app.sound.Call;
import media.MediaCommandSender;
import app.util.IntentExtras;

import extension.CallStateInfo;

public class CallStateListener extends CommonCallState {
    // 0 when no call is active, else a state code read by CallDataHelper.getCallState
    private int state = 0;

    @Override
    public void endCallAction(CallContext context, int failureMode, int endMode, int reasonCode) {
        super.endCallAction(context, failureMode, endMode, reasonCode);
        updateCallState(context, 0);
    }

    @Override
    public void onHoldStateChanged(CallContext context, boolean onHold) {
        super.onHoldStateChanged(context, onHold);
        updateCallState(context, 5);
    }

    @Override
    public void onCallConnected(CallContext context, int sessionId) {
        super.onCallConnected(context, sessionId);
        updateCallState(context, 5);
    }

    @Override
    public boolean startIncomingCall(CallContext context, Call call) {
        final boolean result = super.startIncomingCall(context, call);
        if(result) {
            // A refused call keeps the previous code.
            updateCallState(context, 4);
        }
        return result;
    }

    @Override
    public boolean startOutgoingCall(CallContext context) {
        final boolean result = super.startOutgoingCall(context);
        if(result) {
            updateCallState(context, 3);
        }
        return result;
    }

    private void updateCallState(CallContext context, int state) {
        // The field is written before getCallState runs because getCallState reads the code back
        // through getState.
        this.state = state;
        // Code 0 sends no snapshot, since getCallState throws for 0.
        final CallStateInfo callData = (state != 0)
                ? IntentExtras.getSerializable(
                        CallDataHelper.getCallState(context), "call_state", CallStateInfo.class
                ) : null;
        MediaCommandSender.sendCommand(context.getParent(), this.state, callData);
    }

    public int getState(){
        return state;
    }
}
