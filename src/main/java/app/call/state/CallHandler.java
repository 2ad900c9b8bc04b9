/*
 * Turns call events from many sources into messages on the main looper and runs each one through
 * the current call state. The listeners in CallListeners, along with the lifecycle methods, post
 * numeric event codes. handleMessage then reads the state from the CallController, and
 * dispatchEvent unpacks arg1, arg2 and obj for that code before calling the matching state method.
 * The controller field is the shared state: it is created in the constructor, cleared by
 * onDestroy, and after that messages are dropped and most entry points do nothing. handleMessage
 * and most public methods are synchronized on the handler, so they do not interleave with a
 * dispatch in progress.
 */
package app.call.state;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.call.CallingStateMonitor;
import app.call.service.CallService2;
import app.contacts.ui.ImsActions;
import app.sound.Call;
import app.sound.CallControl;
import app.util.DialogHelper;
import app.util.Logger;
import enabler.IntentActions;
import sip.core.SipAddress;

public class CallHandler extends Handler {
    private static final String TAG = "CallActivity#CallHandler";

    /**
     * Controller for the current call, and the source of the state, the call view and the channel
     * indexes. It is null only after onDestroy, and most entry points check for that before using
     * it.
     */
    private CallController context;

    public CallHandler(Service service) {
        // Binding to the main looper means handleMessage runs on the UI thread, whichever thread a
        // listener posts from.
        super(Looper.getMainLooper());
        Logger.d(TAG, "create");
        // createContext is called from the constructor, so a subclass override runs before that
        // subclass's own field initializers. The wait timer starts at once and is cancelled when
        // an incoming, accepted or outgoing call arrives.
        context = createContext(service);
        context.startWaitTimer();
    }

    @Override
    public synchronized void handleMessage(Message msg) {
        // Messages still queued after onDestroy arrive here with no controller and are only
        // logged.
        if (context == null) {
            Logger.d(TAG, "call context is null: E=" + eventName(msg.what));
            return;
        }
        // The state is read before dispatch, so the two log lines show the state before the event
        // and the state after it.
        BaseCallState state = context.getState();
        Logger.d(TAG, "transition: S=" + state + " E=" + eventName(msg.what));
        dispatchEvent(state, msg);
        Logger.d(TAG, "transition: S=" + context.getState());
    }

    /**
     * The controller gets this handler and a new CallListeners, whose inner listeners post back to
     * this same handler through the outer instance.
     */
    protected CallController createContext(Service service) {
        // Create call context
        return new CallService2(service, this, new CallListeners());
    }

    /**
     * Each code reads its payload in its own way: arg1 is usually the channel index from
     * indexOfCall, arg2 is a cause or code, and obj is a boxed value or object. Listeners also
     * post 305, 313, 314, 315 and 500, which have no case here and fall to default.
     */
    protected void dispatchEvent(BaseCallState state, Message msg) {

        switch (msg.what) {
            // State changed
            case 501: { // STATE_ACTIVE
                // obj is the boxed boolean posted by callableListener. Only true reaches the
                // state, and false is ignored. Case 502 works the same way.
                boolean active = (Boolean) msg.obj;
                if (active) {
                    state.onCallActiveChanged(context);
                }
            }
            break;

            case 502: { // STATE_UNREGISTERED
                boolean unreg = (Boolean) msg.obj;
                if (unreg) {
                    state.onUnregisteredChanged(context);
                }
            }
            break;

            case 200: { // BUS_CONNECTED
                // The state gets the data string of the intent held by the controller, not any
                // payload from the bus message, which is empty.
                state.onBusConnected(context, context.getIntent().getDataString());
            }
            break;

            case 201: { // BUS_DISCONNECTED
                state.onBusDisconnected(context);
            }
            break;

            case 300: { // SESSION_STARTING
                // Posted by callListener.onStarting: arg1 is the channel, arg2 the cause code, and
                // obj the reason phrase.
                int ch = msg.arg1;
                int cause = msg.arg2;
                String phrase = (String) msg.obj;

                state.onSessionStarting(context, ch, cause, phrase);
            }
            break;

            case 317: { // MSG_RTP_SESSION_ESTABLISHED
                int ch = msg.arg1;
                state.onRtpSessionEstablished(context, ch);
            }
            break;

            case 312: { // MSG_SESSION_ROUTE_CHANGED
                int ch = msg.arg1;
                state.setRouting(context, ch);
            }
            break;

            case 310: { // SESSION_HELD
                int ch = msg.arg1;
                // obj is the isHeld flag from onHeld, boxed into the message and logged there as
                // localPlay.
                Boolean local = (Boolean) msg.obj;

                state.onHoldResult(context, ch, local);
            }
            break;

            case 302: { // SESSION_ESTABLISHED
                int ch = msg.arg1;

                state.onCallStateUpdated(context, ch);
            }
            break;

            case 306: { // SESSION_HOLD
                int ch = msg.arg1;
                state.onHoldAccepted(context, ch);
                // After the state handles the accepted hold, the flow controller is told hold is
                // now on. The unhold case below does the same with false.
                if (context != null) {
                    context.getFlowController().onHoldStateChanged(context, true);
                }
            }
            break;

            case 311: { // SESSION_UNHELD
                int ch = msg.arg1;
                state.onRemoteResumed(context, ch);
            }
            break;

            case 308: { // SESSION_UNHOLD
                int ch = msg.arg1;

                state.onUnholdAccepted(context, ch);
                if (context != null) {
                    context.getFlowController().onHoldStateChanged(context, false);
                }
            }
            break;

            case 307: { // SESSION_HOLD_FAILED
                int ch = msg.arg1;
                state.onHoldFailed(context, ch);
            }
            break;

            case 309: { // SESSION_UNHOLD_FAILED
                int ch = msg.arg1;
                state.onUnholdFailed(context, ch);
            }
            break;

            case 303: { // SESSION_FAILED
                int ch = msg.arg1;
                int code = msg.arg2;
                String reason = (String) msg.obj;

                state.onSessionFailed(context, ch, code, reason);
            }
            break;

            case 304: { // SESSION_TERMINATED
                int ch = msg.arg1;
                int code = msg.arg2;

                // Terminated with cause
                state.onSessionError(context, ch, code);
                // The state first sees the error code and then the termination, in that order. obj
                // is the detail cause that onTerminated boxes as an Integer.
                state.onTerminate(context, ch, code, (Integer) msg.obj);
            }
            break;

            case 100: { // START_INCOMING
                // Before posting, onInvited already checked this call with canAcceptCall and
                // attached callListener to it. Case 101 comes from onAccepted in the same way.
                Call call = (Call) msg.obj;
                state.onIncomingCall(context, call);
            }
            break;

            case 101: { // MSG_START_GROUP_INCOMING
                Call call = (Call) msg.obj;
                state.onInvite(context, call);
            }
            break;

            case 102: { // START_OUTGOING
                Intent intent = (Intent) msg.obj;
                // obj is the intent from onOutgoingCall, and only its data string goes to the
                // state.
                state.onStartOutgoing(context, intent.getDataString());
            }
            break;

            case 400: { // UI_OPERATION
                CallAction action = (CallAction) msg.obj;
                Logger.d(TAG, "transition: OP=" + action);
                // A CallAction carries the opcode in X and its value in Y, and handleUiEvent reads
                // them in that order.
                handleUiEvent(state, action.getX(), action.getY());
            }
            break;

            case 103: { // TIMEOUT
                // Posted by timeoutListener.onTick: arg1 is the timer event id and arg2 the
                // channel.
                int id = msg.arg1;
                int ch = msg.arg2;

                state.onChannelEvent(context, id, ch);
            }
            break;

            case 10000: { // MSG_MIC_PERMISSION_RESULT
                // 10000 is also the request code used in requestMicPermission.
                // onRequestPermissionsResult posts the boxed result under this code.
                boolean granted = (Boolean) msg.obj;
                state.onMicPermissionChanged(context, granted);
            }
            break;

            case 316: { // MSG_SESSION_BLUETOOTH_CONNECTED
                Boolean connect = (Boolean) msg.obj;
                state.onBluetoothConnected(context, connect);
            }
            break;

            case 600: { // MSG_ACTIVITY_BIND
                state.onActivityBind(context);
            }
            break;

            case 601: { // MSG_ACTIVITY_BINDED
                Intent intent = (Intent) msg.obj;
                state.onNewIntent(context, intent);
            }
            break;

            case 602: { // MSG_ACTIVITY_FINISHING
                // Posted by onFinishing. The event is handled by calling onEnter on the current
                // state again.
                state.onEnter(context);
            }
            break;

            case 401: { // MSG_UI_OPERATION_EMULATE
                CallAction action = (CallAction) msg.obj;
                // Emulation clicks the real call screen control so the view's own click handling
                // runs. Only when there is no call view does the action go straight to
                // handleUiEvent.
                if (!handleUiEmulate(action)) {
                    Logger.w(TAG, "CallUi is null. Fallback to handleUiEvent.");
                    Logger.d(TAG, "transition: OP=" + action);
                    handleUiEvent(state, action.getX(), action.getY());
                }
            }
            break;

            default:
                break;
        }

    }

    /* Emulated events handled dispatch*/
    protected boolean handleUiEmulate(CallAction action) {
        // False is returned only when no call view exists. Every other path returns true,
        // including a missing button or an unknown opcode, so the fallback in dispatchEvent does
        // not run for them.
        if (context.getCallView() == null) {
            return false;
        }
        Logger.d(TAG, "handleUiEmulate : " + action.toString());
        switch (action.getX()) {
            // Opcodes 1 and 4 use click helpers on the view. The other opcodes press a button from
            // its controls.
            case 1:
                context.getCallView().clickCancelButton();
                break;
            case 2:
                // A missing button still counts as handled: nothing is clicked and the caller does
                // not fall back.
                if (context == null || context.getCallView().controls.acceptButton == null) {
                    return true;
                }
                context.getCallView().controls.acceptButton.performClick();
                break;
            case 3:
                if (context == null || context.getCallView().controls.rejectButton == null) {
                    return true;
                }
                context.getCallView().controls.rejectButton.performClick();
                break;
            case 4:
                context.getCallView().clickTerminateButton();
                break;
            case 5:
                if (context == null || context.getCallView().controls.muteButton == null) {
                    return true;
                }
                context.getCallView().controls.muteButton.performClick();
                break;
            case 6:
                if (context == null || context.getCallView().controls.speakerButton == null) {
                    return true;
                }
                context.getCallView().controls.speakerButton.performClick();
                break;
            case 7:
                if (context == null || context.getCallView().controls.holdButton == null) {
                    return true;
                }
                context.getCallView().controls.holdButton.performClick();
                break;
            case 8:
                if (context == null || context.getCallView().controls.bluetoothButton == null) {
                    return true;
                }
                context.getCallView().controls.bluetoothButton.performClick();
                break;
            case 9:
                if (context == null || context.getCallView().controls.keypadButton == null) {
                    return true;
                }
                context.getCallView().controls.keypadButton.performClick();
                break;
        }
        return true;
    }

    /* UI operation events dispatch*/
    protected void handleUiEvent(BaseCallState state, int op, int value) {
        // Opcodes 1 to 4 mean cancel, answer, decline and terminate, the same meaning
        // handleUiEmulate gives them. For the toggle opcodes, value 1 means on and any other value
        // means off; for example, op 8 with value 1 calls onHoldRequest(true), and with value 0 or
        // 2 it calls onHoldRequest(false).
        switch (op) {
            case 1:
            case 4:
                state.onDisconnect(context);
                break;

            case 6:
                if (value == 1) {
                    state.onSpeakerChanged(context, true);
                } else {
                    state.onSpeakerChanged(context, false);
                }
                break;

            case 7:
                if (value == 1) {
                    state.onMuteRequest(context, true);
                } else {
                    state.onMuteRequest(context, false);
                }
                break;

            case 8:
                if (value == 1) {
                    state.onHoldRequest(context, true);
                } else {
                    state.onHoldRequest(context, false);
                }
                break;

            case 9:
                if (value == 1) {
                    state.onHeadsetChanged(context, true);
                } else {
                    state.onHeadsetChanged(context, false);
                }
                break;

            case 5:
                state.onCloseKeypad(context);
                break;

            // Opcode 10 turns the speaker on whatever the value is.
            case 10:
                Logger.d(TAG, "handleUiEvent: OPCODE_SPEAKER_DEFAULT_ROUTE_SPEAKER");
                Logger.d(TAG, "handleUiEvent: OPCODE_SPEAKER_DEFAULT_ROUTE_SPEAKER" + "::" + state.getStateCode());
                state.onSpeakerChanged(context, true);
                break;
            case 11:

                // With value 1 only the headset is switched on. Any other value switches the
                // headset off first and then turns the speaker on.
                if (value == 1) {
                    Logger.d(TAG, "handleUiEvent: OPCODE_SPEAKER_DEFAULT_ROUTE_SPEAKER :: ACTION_START");
                    state.onHeadsetChanged(context, true);
                } else {
                    Logger.d(TAG, "handleUiEvent: OPCODE_SPEAKER_DEFAULT_ROUTE_SPEAKER :: NOT ACTION_START");
                    state.onHeadsetChanged(context, false);
                    state.onSpeakerChanged(context, true);
                }
                break;

            case 2:
                // The controller's call state is cleared before the state answers or declines. The
                // decline broadcast and onDismissed also clear it before posting, so in those
                // paths it is cleared twice.
                context.clearCallState();
                state.onAnswer(context);
                break;

            case 3:
                context.clearCallState();
                state.onDecline(context);
                break;

            default:
                break;
        }
    }

    /**
     * Used only to label log lines, and any code without a case logs as "Unknown". That includes
     * 315, which onTransferFailed posts.
     */
    public String eventName(int event) {
        String evt = "Unknown";

        switch (event) {
            case 100:
                evt = "START_INCOMING";
                break;

            case 101:
                evt = "MSG_START_GROUP_INCOMING";
                break;

            case 102:
                evt = "START_OUTGOING";
                break;

            case 200:
                evt = "BUS_CONNECTED";
                break;

            case 201:
                evt = "BUS_DISCONNECTED";
                break;

            case 400:
                evt = "UI_OPERATION";
                break;

            case 303:
                evt = "SESSION_FAILED";
                break;

            case 304:
                evt = "SESSION_TERMINATED";
                break;

            case 314:
                evt = "SESSION_TRANSFER_DONE";
                break;

            case 313:
                evt = "SESSION_SENDING_TRANSFER";
                break;

            case 305:
                evt = "SESSION_STOPPED";
                break;

            case 300:
                evt = "SESSION_STARTING";
                break;

            case 302:
                evt = "SESSION_ESTABLISHED";
                break;

            case 306:
                evt = "SESSION_HOLD";
                break;

            case 308:
                evt = "SESSION_UNHOLD";
                break;

            case 310:
                evt = "SESSION_HELD";
                break;

            case 311:
                evt = "SESSION_UNHELD";
                break;

            case 307:
                evt = "SESSION_HOLD_FAILED";
                break;

            case 309:
                evt = "SESSION_UNHOLD_FAILED";
                break;

            case 317:
                evt = "MSG_RTP_SESSION_ESTABLISHED";
                break;
            case 312:
                evt = "MSG_SESSION_ROUTE_CHANGED";
                break;

            case 10000:
                evt = "MSG_MIC_PERMISSION_RESULT";
                break;

            case 600:
                evt = "MSG_ACTIVITY_BIND";
                break;

            case 601:
                evt = "MSG_ACTIVITY_BINDED";
                break;

            case 602:
                evt = "MSG_ACTIVITY_FINISHING";
                break;

            case 316:
                evt = "MSG_SESSION_BLUETOOTH_CONNECTED";
                break;

            case 401:
                evt = "MSG_UI_OPERATION_EMULATE";
                break;

            case 500:
                evt = "STATE_CALLABLE";
                break;

            case 501:
                evt = "STATE_ACTIVE";
                break;

            case 502:
                evt = "STATE_UNREGISTERED";
                break;

            case 103:
                evt = "TIMEOUT";
                break;

            default:
                break;
        }

        return evt;
    }

    /**
     * Check microphone permission granted or not
     */
    public boolean hasMicPermission() {
        // Only the first entry of the required permission list is checked, against the
        // controller's parent context.
        return (PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(context.getParent(), PermissionConstants.requiredPermissions[0]));
    }

    /**
     * Ask the user for the microphone permission from the call screen
     */
    public void requestMicPermission() {
        // A permission request needs an Activity. With no call view or no activity attached,
        // nothing is requested and no 10000 result message follows.
        CallUi ui = context.getCallView();
        Activity activity = ui != null ? ui.getActivity() : null;
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, PermissionConstants.requiredPermissions, 10000);
        }
    }

    /**
     * Turn the speakerphone off and notify that the activity is finishing
     */
    public synchronized void onFinishing() {
        if (context != null) {
            // The speaker is turned off at once on the calling thread, while the state hears of
            // the finish later through message 602. That message is posted even with no
            // controller, and handleMessage then drops it.
            context.setSpeakerphone(false);
        }
        sendEmptyMessage(602);
    }

    /**
     * Update UI with intent
     */
    public synchronized void onNewIntentForeground(Intent intent) {
        if (context != null) {
            // The UI is updated directly, not through the queue, so the state gets no event for
            // it.
            context.updateUiIntent(intent);
        }
    }

    public synchronized void onNewIntent(Intent intent) {
        // The intent argument is not used. Only the bind event 600 is posted, and the state sees
        // the intent later through message 601 from onActivityBound.
        sendEmptyMessage(600);
    }

    /**
     * Launch intent
     */
    public synchronized void handleIntent(Intent intent) {
        if (context != null) {
            // The intent is launched directly by the controller rather than queued as an event.
            context.launchIntent(intent);
        }
    }

    /**
     * Create call dialog
     */
    public synchronized Dialog onCreateDialog(int id, Bundle args, DialogHelper helper) {
        if (context != null) {
            // With no controller the result is null, so no dialog is created.
            return context.getCallView().createDialog(id, args, helper);
        }
        return null;
    }

    public synchronized boolean onCreateOptionsMenu(Menu menu) {
        if (context != null) {
            context.getCallView().createOptionsMenu(menu);
        }
        return true;
    }

    public synchronized boolean onKeyEvent(KeyEvent keyCode) {
        if (context != null) {

            // The call view gets the key first, and the state gets it only if the view did not
            // consume it. False lets the caller handle the key itself.
            if (context.getCallView().onKeyEvent(context, keyCode)) {
                return true;
            }

            // Dispatch directly to state
            if (context.getState().onKeyEvent(context, keyCode)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void finish() {
        if (context != null) {
            context.finishActivity();
        }
    }

    public synchronized void onPause() {
        if (context != null) {
            // onPause and onResume are also called from onActivityBound, which uses its resumed
            // flag to pick one of them.
            context.suspendCall();
        }
    }

    public synchronized void onResume() {
        if (context != null) {
            context.resumeCallControl();
        }
    }

    /**
     * Get activity start intent
     */
    public Intent getIntent() {
        if (context != null) {
            return context.getIntent();
        }
        return null;
    }

    public synchronized void onPrepareDialog(int id, Dialog dialog, DialogHelper helper) {
        if (context != null) {
            context.getCallView().onDialogPrepared(id, dialog, helper);
        }
    }

    public synchronized boolean onPrepareOptionsMenu(Menu menu) {
        if (context != null) {
            // The state decides the menu contents. With no controller the result is still true.
            return context.getState().onPrepareOptionsMenu(context, menu);
        }
        return true;
    }

    public synchronized void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                        int[] grantResults) {
        if (10000 == requestCode) {
            // Granted only when the permissions array is non-null, has the same length as the
            // required list, and its first name and first grant result match. A cancelled request,
            // whose arrays are empty, therefore counts as denied whenever the required list is
            // non-empty.
            boolean granted = (null != permissions) && (permissions.length == PermissionConstants.requiredPermissions.length)
                    && PermissionConstants.requiredPermissions[0].equals(permissions[0]) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            Logger.v(TAG, "onRequestPermissionsResult isMicPermissionGranted: " + granted);
            // The result goes through the queue so the state handles it on the main looper.
            // obtainMessage boxes the flag as a Boolean, and the 10000 case casts it back.
            sendMessage(obtainMessage(10000, granted));
        }
    }

    public synchronized void onStart() {
        if (context != null) {
            context.releaseUiOnly();
        }
    }

    public synchronized void onStop() {
        if (context != null) {
            context.onCallIdle();
        }
    }

    public synchronized void onDestroy() {
        if (context != null) {
            // Cleanup runs before the field is cleared. From then on handleMessage discards events
            // and the guarded lifecycle methods do nothing.
            context.cleanupCall();
        }
        context = null;
    }

    public synchronized boolean onMenuItemSelected(MenuItem item) {
        if (context != null) {
            return context.getState().onMenuItemSelected(context, item);
        }
        return true;
    }

    public void onConfigurationChanged(boolean isPortrait, @NonNull Configuration cfg) {
        // Unlike most entry points this method is not synchronized, and it also checks that the
        // call view exists.
        if (context != null && context.getCallView() != null) {
            context.getCallView().onConfigurationChanged(isPortrait, cfg);
        }
    }

    public synchronized void onWindowFocusChanged(boolean hasFocus) {
        if (context != null) {
            // Window focus sets the controller's keep-screen flag.
            context.setUiKeepScreen(hasFocus);
        }
    }

    /**
     * Attach the activity, resume or pause the call and report the binding
     */
    public synchronized void onActivityBound(Activity activity, boolean resumed) {
        if (context != null) {
            // The activity is attached first, then the call is resumed or suspended, and only then
            // is 601 posted with the activity's intent. This way the state's onNewIntent runs with
            // the UI already in place. activity must not be null, because its intent is read even
            // when there is no controller.
            context.setupUi(activity);
        }
        if (resumed) {
            onResume();
        } else {
            onPause();
        }
        sendMessage(obtainMessage(601, activity.getIntent()));
    }

    public synchronized void onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one whose action is null or empty, is logged and ignored. Any other
        // intent is launched through handleIntent.
        if (TextUtils.isEmpty(intent != null ? intent.getAction() : null)) {
            Logger.i(TAG, "onStartCommand ignore: no action");
            return;
        }
        handleIntent(intent);
    }

    /**
     * Call listener
     */
    public class CallListeners {
        /**
         * Shutdown, enabler abort and decline broadcasts
         */
        public BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Shutdown and enabler abort both log and then finish the activity. A decline
                // clears the call state and posts UI operation 400 with opcode 3. Any other action
                // returns without doing anything.
                String message;
                if ("android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction())) {
                    message = "onReceive: shutdown";
                } else {
                    if (!IntentActions.ABORT_ENABLER_ACTION.equals(intent.getAction())) {
                        if (ImsActions.ACTION_DECLINE_CALL.equals(intent.getAction())) {
                            Logger.i(TAG, "onReceive: decline call");
                            context.clearCallState();
                            // CallAction(3) reaches handleUiEvent as opcode 3, which clears the
                            // call state again and then calls onDecline.
                            sendMessage(obtainMessage(400, new CallAction(3)));
                        }
                        return;
                    }
                    message = "onReceive: abort enabler";
                }
                Logger.i(TAG, message);
                context.finishActivity();
            }
        };

        /**
         * Calling state listener
         */
        public CallingStateMonitor.CallStateListener callableListener = new CallingStateMonitor.CallStateListener() {
            @Override
            public void onDeviceCallActiveChanged(boolean callable) {
                Logger.d(TAG, "onCallableChanged: callable=" + callable);
                // Each flag is boxed into obj. Code 500 has no case in dispatchEvent, while 501
                // and 502 act only on true.
                sendMessage(obtainMessage(500, callable));
            }

            @Override
            public void onCallActiveChanged(boolean active) {
                Logger.d(TAG, "onCallActiveChanged: active=" + active);
                sendMessage(obtainMessage(501, active));
            }

            @Override
            public void onUnregisteringChanged(boolean unreg) {
                Logger.d(TAG, "onUnregisteredChanged: unreg=" + unreg);
                sendMessage(obtainMessage(502, unreg));
            }
        };

        /**
         * Internal operation scheduler listener
         */
        public CallController.CallListener timeoutListener = new CallController.CallListener() {
            @Override
            public void onTick(int event, int ch) {
                Logger.d(TAG, "onTimeout: id=" + event + " ch=" + ch);
                // The message carries no object, so dispatchEvent reads the timer id and the
                // channel only from arg1 and arg2.
                sendMessage(obtainMessage(103, event, ch, null));
            }

            @Override
            public void onDismissed() {
                Logger.d(TAG, "onAcceptCall");
                // The call state is cleared first, then opcode 2 is emulated. If a call view
                // exists its accept button is clicked; otherwise handleUiEvent answers directly.
                context.clearCallState();
                sendMessage(obtainMessage(401,
                        new CallAction(2)));
            }

            @Override
            public void onOutgoingCall(Intent intent) {
                Logger.d(TAG, "onStartOutgoing: " + intent);
                // The wait timer started in the constructor is stopped before the outgoing request
                // is queued.
                context.cancelWaitTimer();
                sendMessage(obtainMessage(102, intent));
            }
        };

        /**
         * Internal operation user interface listener
         */
        public CallUi.ScreenListener operationListener = new CallUi.ScreenListener() {
            @Override
            public void onAction(CallAction action) {
                Logger.d(TAG, "onOperationEvent: " + action.toString());
                // Screen actions are queued as operation 400, so they always go to handleUiEvent
                // and never through emulation.
                sendMessage(obtainMessage(400, action));
            }
        };

        /**
         * Call event broadcast listener (from BUS)
         */
        public CallControl.CallEventListener busListener = new CallControl.CallEventListener() {
            @Override
            public void onBusConnected() {
                Logger.d(TAG, "onBusConnected");
                sendEmptyMessage(200);
            }

            @Override
            public void onBusDisconnected() {
                Logger.d(TAG, "onBusDisconnected");
                sendEmptyMessage(201);
            }

            @Override
            public void onInvited(Call call) {
                // The check and the listener attachment hold the handler lock so they cannot
                // interleave with a dispatch. A call that canAcceptCall rejects gets no listener
                // and no message. The message is posted after the lock is released.
                synchronized (CallHandler.this) {
                    Logger.d(TAG, "onInvited");
                    context.cancelWaitTimer();
                    boolean valid = context.canAcceptCall(call);
                    Logger.d(TAG, "onInvited: succeed=" + valid);
                    if (!valid) {
                        return;
                    }
                    call.setCallListener(callListener);
                }
                sendMessage(obtainMessage(100, call));
            }

            @Override
            public void onAccepted(Call call) {
                synchronized (CallHandler.this) {
                    Logger.d(TAG, "onAccepted");
                    context.cancelWaitTimer();
                    boolean valid = context.canAcceptCall(call);
                    Logger.d(TAG, "onAccepted: succeed=" + valid);
                    if (!valid) {
                        return;
                    }
                    call.setCallListener(callListener);
                }
                // Unlike onInvited, an accepted call is posted as 101, which dispatchEvent routes
                // to state.onInvite.
                sendMessage(obtainMessage(101, call));
            }

            @Override
            public boolean onReceivingInvite(SipAddress aor) {
                boolean valid;
                synchronized (CallHandler.this) {
                    Logger.d(TAG, "onReceivingInvite");
                    // The answer must be returned to the caller, so the controller is asked
                    // synchronously instead of through the queue. The log reports it as whether a
                    // 180 response is given.
                    valid = context.isRingingResponse();
                    Logger.d(TAG, "onReceivingInvite: " + aor + " 180 response=" + valid);
                }
                return valid;
            }

            @Override
            public void onFailed(Call call, int code, String reason) {
                // Bus failures use the same code and layout as callListener.onFailed, so the state
                // cannot tell which listener reported them.
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onFailed: ch=" + ch + " cause=" + code + " phrase=" + reason);
                sendMessage(obtainMessage(303, ch, code, reason));
            }

            @Override
            public void onBluetoothConnected(boolean isBluetoothConnected) {
                Logger.d(TAG, "onBluetoothConnected: connected=" + isBluetoothConnected);
                sendMessage(obtainMessage(316, isBluetoothConnected));
            }

            @Override
            public void onRouteChanged(int audioDevice) {
                Logger.d(TAG, "onRouteChanged");
                // arg1 carries the audio device id. dispatchEvent reads it into its ch variable
                // and passes it to setRouting.
                sendMessage(obtainMessage(312, audioDevice, 0, null));
            }

        };

        /**
         * Call state change listener
         */
        public Call.CallAdapter callListener = new Call.CallAdapter() {
            @Override
            public void onEstablished(Call call) {
                // Every callback below converts the call to a channel index when the callback
                // fires, before posting. The state handles the event later on the main looper.
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onEstablished: ch=" + ch);
                sendMessage(obtainMessage(302, ch, 0, null));
                // Refresh UI
                CallUi ui = context.getCallView();
                // The menu is refreshed directly, not through the queue, so it can happen before
                // the state has handled 302.
                if (ui != null) {
                    ui.refreshOptionsMenu();
                }
            }

            @Override
            public void onFailed(Call call, int code, String reason) {
                // Handle failure message
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onFailed: ch=" + ch + " cause=" + code + " phrase=" + reason);
                sendMessage(obtainMessage(303, ch, code, reason));
            }

            @Override
            public void onStarting(Call call, int cause, String reason) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onStarting: ch=" + ch + " cause=" + cause + " phrase=" + reason);
                sendMessage(obtainMessage(300, ch, cause, reason));
            }

            @Override
            public void onHold(Call call) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onHold: ch=" + ch);
                sendMessage(obtainMessage(306, ch, 0, null));
            }

            @Override
            public void onUnhold(Call call) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onUnhold: ch=" + ch);
                sendMessage(obtainMessage(308, ch, 0, null));
            }

            @Override
            public void onHoldFailed(Call call) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onHoldFailed: ch=" + ch);
                sendMessage(obtainMessage(307, ch, 0, null));
            }

            @Override
            public void onUnholdFailed(Call call) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onUnholdFailed: ch=" + ch);
                sendMessage(obtainMessage(309, ch, 0, null));
            }

            @Override
            public void onTerminated(Call call, int code, int cause) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onTerminated: ch=" + ch + " cause=" + code + " detailCause=" + cause);
                // The four-argument obtainMessage boxes the detail cause as an Integer, and the
                // 304 case casts obj back to Integer.
                sendMessage(obtainMessage(304, ch, code, cause));
            }

            @Override
            public void onStopped(Call call) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onStopped: ch=" + ch);
                // Code 305 is named in eventName but has no case in dispatchEvent. Transfer codes
                // 313 to 315 below are in the same position.
                sendMessage(obtainMessage(305, ch, 0, null));
            }

            @Override
            public void onTransferFailed(Call call) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onTransferFailed: ch=" + ch);
                sendMessage(obtainMessage(315, ch, 0, null));
            }

            @Override
            public void onTransferDone(Call call) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onTransferDone: ch=" + ch);
                sendMessage(obtainMessage(314, ch, 0, null));
            }

            @Override
            public void onSendingTransfer(Call call) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onSendingTransfer: ch=" + ch);
                sendMessage(obtainMessage(313, ch, 0, null));
            }

            @Override
            public void onHeld(Call call, boolean isHeld) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onHeld: ch=" + ch + " localPlay=" + isHeld);
                // isHeld travels in obj as a Boolean, and the 310 case reads it as the hold
                // result's local flag.
                sendMessage(obtainMessage(310, ch, 0, isHeld));
            }

            @Override
            public void onRtpSessionEstablished(Call call) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onRTPSessionEstablished: ch=" + ch);
                // Code 317 goes to onRtpSessionEstablished with the channel only.
                sendMessage(obtainMessage(317, ch, 0, null));
            }

            @Override
            public void onUnheld(Call call) {
                int ch = context.indexOfCall(call);
                Logger.d(TAG, "onUnHeld: ch=" + ch);
                sendMessage(obtainMessage(311, ch, 0, null));
            }
        };

    }
}
