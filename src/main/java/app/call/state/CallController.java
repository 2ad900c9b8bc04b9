/*
 * Acts as the service-side context for one call. It owns the current state object, the
 * call-control and RTP audio objects, a CallTimer, a wakelock holder, broadcast receivers,
 * notifications and a fixed array of call slots, and the state classes read and change it through
 * the CallContext methods. The constructor stores the service, handler and listeners and then runs
 * initialize, which builds these parts in dependency order and enters the idle state. launchIntent
 * checks the contract, connects the framework bus and routes the action. cleanup releases most of
 * the built parts, and finishActivity stops the service and the bound activity.
 */
package app.call.state;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.call.CallingStateMonitor;
import app.call.NotificationUtil;
import app.call.resolver.CallServiceResolver;
import app.call.resolver.ResolverHelper;
import app.call.service.CallStateListener;
import app.contacts.ui.ImsActions;
import app.contacts.ui.LeadingRtp;
import app.device.ObjectCache;
import app.sound.Call;
import app.sound.CallControl;
import app.sound.CallControlFactory;
import app.util.DeviceProfile;
import app.util.Logger;
import app.util.SecureSettingsUtils;
import app.voip.bridge.ImsServiceLauncher;
import enabler.IntentActions;
import net.oblafen.AudioRoute;
import sip.core2.ProfileRegistry;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.provider.CallLogGateway;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;

import java.io.IOException;

/**
 * FWとProject固有処理の間に位置する制御インタフェースクラスです。
 */
public class CallController implements CallContext, PermissionConstants {
    private static final String LOG_TAG = "CallActivity#Call";

    /**
     * Timer id for the call-screen bind timeout; setCallMode starts it and isChannelActive re-arms
     * it on each retry.
     */
    private static final int TIMER_ID_ACTIVITY_BIND = 5;

    /**
     * Returned by isCallActive and written only by setSpeakerRoute.
     */
    private boolean inCall = false;
    /**
     * Returned by isSpeakerphoneOn and written only by setCallActive.
     */
    private boolean ringing = false;
    /**
     * Written by setRingerMuted but not read anywhere in this class.
     */
    private boolean keepAlive = false;
    private boolean micMuted = false;
    /**
     * Returned by isConferenceActive. setSpeakerphone writes it: setupUi, setCallMode and
     * stopRingtone set it true, and finishActivity clears it.
     */
    private boolean uiVisible = false;
    /**
     * Returned by isOnHold. It latches true the first time setSpeakerRoute(true) is called and is
     * never cleared in this class.
     */
    private boolean wasConnected = false;
    /**
     * Returned by isIncomingCall and written only by setHandsetRoute.
     */
    private boolean scoConnected = false;
    /**
     * Holds -1 until setCallFlag is called; getCallCount returns it.
     */
    private int lastStatus = -1;

    /**
     * The intent last passed to launchIntent and returned by getIntent; it stays null until then.
     */
    private Intent startIntent;
    /**
     * Written by handleIntent and read by getCallBroadcast; sendCallIntent clears it to null.
     */
    private Intent pendingIntent;
    /**
     * Non-null only while the five-second close task is pending; both cancelWaitTimer and WaitTask
     * clear it.
     */
    private Runnable waitTask;
    /**
     * Bind timeout and retry budget, read from settings in setCallMode; isChannelActive decrements
     * restartRetries on each relaunch.
     */
    private int activityTimeout;
    private int restartRetries;
    private CallControl callControl;
    private CallTimer timer;

    private Service service;

    /**
     * Implemented by config.timeoutListener. onTick receives CallTimer expiries, onDismissed fires
     * after sendCallIntent accepts an intent, and onOutgoingCall receives outgoing-call intents
     * from launchIntent.
     */
    public interface CallListener {
        void onTick(int timerId, int keyCode);

        void onDismissed();

        /** 発信処理 */
        void onOutgoingCall(Intent intent);
    }

    private String remoteNumber;
    private boolean serviceRunning;
    private BaseCallState state;
    private Handler handler;
    private CommonCallState busyHandler;
    private NotificationManager notificationManager;
    private CallLogRecord callRecord;
    private CallUi callUi;
    /**
     * Relays every CallTimer expiry to the configured timeout listener. The null check lets timers
     * expire without effect when no listener is set.
     */
    private final CallTimer.TimerListener eventListener = new CallTimer.TimerListener() {
        @Override
        public void onTimeout(int timerType, int keyCode) {
            if (config.timeoutListener != null) {
                config.timeoutListener.onTick(timerType, keyCode);
            }
        }
    };
    private CallHandler.CallListeners config;
    private ImsServiceLauncher imsService;
    private CallServiceResolver notificationHelper;
    /**
     * Created in initialize with getCallCount2() slots, which is one here; bindCallSession fills
     * the slots.
     */
    private Call[] calls;
    private int callType;
    private CpuWakeControl walkLockHolder;
    private LeadingRtp audioSession;
    private CallResult callHolder;
    private CallingStateMonitor telephonyMonitor;
    private AudioRoute mediaSession;

    public CallController(Service service, Handler handler, CallHandler.CallListeners listeners) {
        Logger.debug(LOG_TAG, "create start");

        // service, handler and config must be assigned before initialize, because it uses
        // getParent(), the handler and the listeners held in config.
        this.service = service;
        this.handler = handler;
        this.config = listeners;

        initialize();
        setServiceRunning(true);
        // Registers this controller in the shared object cache under key 16; finishActivity clears
        // the same key to null.
        ObjectCache.put(16, this);
        Logger.debug(LOG_TAG, "create end");
    }

    /*
     * @see
     * app.call.state.CallContext#setState(app.call.state.BaseCallState)
     */
    public void setState(BaseCallState state) {
        Logger.debug(LOG_TAG, "changeState: " + state);
        this.state = state;

        // Entering the end-card state lets the screen turn off again, so callUi must be bound when
        // this state is set.
        if (state instanceof TerminateEndCardState) {
            callUi.allowTurnOffScreen();
        }
    }

    private void setServiceRunning(boolean running) {
        serviceRunning = running;
    }

    /*
     * @see
     * app.call.state.CallContext#getState()
     */
    public BaseCallState getState() {
        return state;
    }

    protected void startWaitTimer() {
        Logger.debug(LOG_TAG, "startWaitTimer");
        // Posts a task that finishes the service and activity after 1000 * 5 = 5000 ms, unless
        // cancelWaitTimer removes it first.
        waitTask = new WaitTask();
        handler.postDelayed(waitTask, 1000 * 5);
    }

    protected void cancelWaitTimer() {
        Logger.debug(LOG_TAG, "cancelWaitTimer");
        if (waitTask != null) {
            handler.removeCallbacks(waitTask);
            waitTask = null;
            Logger.debug(LOG_TAG, "cancelWaitTimer: CloseTask canceled");
        }
    }

    /**
     * Clears waitTask before finishing, so a later cancelWaitTimer finds nothing to remove.
     */
    private class WaitTask implements Runnable {
        @Override
        public void run() {
            Logger.verbose(LOG_TAG, "CloseTask");
            if (waitTask != null) {
                waitTask = null;
                Logger.info(LOG_TAG, "CloseTask: finish");
                finishActivity();
            }
        }
    }

    protected void cleanup() {
        Logger.info(LOG_TAG, "cleanup start");
        // The subclass hook runs first, while every resource is still in place.
        onCleanupHook();
        cancelWaitTimer();
        if (audioSession != null) {
            audioSession.stopLeadingRtp();
            audioSession = null;
        }
        stopTimer();
        releaseReceiver();
        releaseCallControl();
        releaseWakelock();
        // Slots never filled by bindCallSession stay null and are skipped.
        for (Call call : calls) {
            if (call != null) {
                call.release();
            }
        }
        if (telephonyMonitor != null) {
            telephonyMonitor.unregisterListener(config.callableListener);
        }
        // Reports the client as not busy, undoing the setAutoAnswer(true) sent from initialize.
        setAutoAnswer(false);
        Logger.info(LOG_TAG, "cleanup finish");
    }

    public void finishActivity() {
        Logger.info(LOG_TAG, "finish");
        // Afterwards isContextAlive returns false and isConferenceActive returns false.
        setServiceRunning(false);
        setSpeakerphone(false);

        removeIncomingNotification();
        ObjectCache.put(16, null);
        service.stopSelf();

        if (callUi != null) {
            // Skips the finish request when the activity is already finishing.
            if (!(callUi.getActivity().isFinishing())) {
                callUi.getActivity().finish();
            }
        }
    }

    protected void initialize() {
        Logger.debug(LOG_TAG, "create: start");

        // The resolver helper must be fetched before setAutoAnswer(true) on the next lines,
        // because setAutoAnswer sends the phone state through it.
        notificationManager = (NotificationManager) getParent().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationHelper = (CallServiceResolver) SpitzApplication.getObject(2);
        imsService = (ImsServiceLauncher) SpitzApplication.getObject(1);

        setAutoAnswer(true);
        telephonyMonitor = CallingStateMonitor.getInstance();
        telephonyMonitor.registerListenerAndNotify(config.callableListener, false);

        setupReceiver();
        setupCallControl();
        setupImsService();
        setupTimer();
        callHolder = new CallResult();
        busyHandler = createBusyHandler();
        setupWakelock();
        // Call control must exist before this line, because the RTP session is built on its audio
        // object.
        audioSession = new LeadingRtp(service, callControl.getAudio());
        // The idle state is entered only after all parts exist, and the call slot array follows.
        setState(IdleCallState.getInstance());
        calls = new Call[getCallCount2()];

        Logger.debug(LOG_TAG, "create: end");
    }

    public void launchIntent(Intent intent) {
        Logger.debug(LOG_TAG, "start: intent=" + intent);
        startIntent = intent;
        // When no base profile is registered for the service label and the helper cannot show a
        // notification, dialog 4 is shown if a UI is bound, and the method returns before the bus
        // is connected.
        if (ProfileRegistry.NONE == ProfileRegistry.getBase(ResolverHelper.getLabel(service))
                && !notificationHelper.canShowNotification(service)) {
            Logger.warn(LOG_TAG, "non contract");
            if (callUi != null) {
                callUi.showDialog(4);
            }
            return;
        }

        // The bus connection is requested before the action check, so it happens for outgoing,
        // incoming and unknown actions alike.
        startBusConnect();

        String action = intent.getAction();
        // The IMS call action, ACTION_CALL and CALL_PRIVILEGED all count as outgoing. The enabler
        // start action counts as incoming and only logs here. Any other action finishes the
        // service.
        if (ImsActions.ACTION_IMS_CALL.equals(action) || Intent.ACTION_CALL.equals(action)
                || "android.intent.action.CALL_PRIVILEGED".equals(action)) {
            Logger.debug(LOG_TAG, "start: outgoing call");
            config.timeoutListener.onOutgoingCall(intent);
        } else if (IntentActions.START_ENABLER_ACTION.equals(action)) {
            Logger.debug(LOG_TAG, "start: incoming call");
        } else {
            Logger.debug(LOG_TAG, "start: Unknown action");
            finishActivity();
        }
    }

    /**
     * Winds down the UI wrapper, removes the foreground and call notifications through
     * updateCallView, and then drops callUi so that later UI calls see null.
     */
    protected void releaseUi() {
        Logger.debug(LOG_TAG, "releaseUi");
        if (callUi == null) {
            return;
        }
        callUi.onSuspend();
        callUi.logScreenOff(false);
        callUi.stopSdt(0);
        callUi.setScreenAwake(false);
        callUi.closeKeypadIfOpen();
        callUi.releaseKeypad();
        callUi.stopKeyGuard();
        callUi.setRingStream();
        updateCallView();
        callUi = null;
    }

    protected void resumeCallControl() {
        // Stops call audio and reports screen-off; callUi must be bound or the last line throws.
        if (callControl != null) {
            callControl.stopAudio();
        }
        callUi.onScreenOff();
    }

    protected void suspendCall() {
        // Starts call audio and reports screen-on, the reverse of resumeCallControl; callUi must
        // be bound.
        if (callControl != null) {
            callControl.startAudio();
        }
        callUi.onScreenOn();
    }

    protected void setupReceiver() {
        Logger.debug(LOG_TAG, "setupReceiver");

        // The single config.receiver is registered for three filters: system shutdown, the enabler
        // abort action limited to ims-scheme data, and the decline-call action.
        getParent().registerReceiver(config.receiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

        IntentFilter filter = new IntentFilter(IntentActions.ABORT_ENABLER_ACTION);
        filter.addDataScheme("ims");
        getParent().registerReceiver(config.receiver, filter);

        filter = new IntentFilter(ImsActions.ACTION_DECLINE_CALL);
        getParent().registerReceiver(config.receiver, filter);
    }

    protected boolean releaseReceiver() {
        Logger.debug(LOG_TAG, "releaseReceiver");
        try {
            // One unregister removes the receiver for all three filters. Only the not-registered
            // error returns false; any other IllegalArgumentException is swallowed and true is
            // returned.
            service.unregisterReceiver(config.receiver);
        } catch (IllegalArgumentException e) {
            if (e.getMessage().contains("Receiver not registered")) {
                Logger.warn(LOG_TAG, "releaseEvents: " + e);
                return false;
            }
        }
        return true;
    }

    protected void setupCallControl() {
        Logger.debug(LOG_TAG, "setupCallControl");
        // Built from the application context but started with the service and handler; its bus
        // events go to config.busListener.
        callControl = createCallControl(service.getApplicationContext());
        callControl.onCreate(service, handler);
        callControl.setListener(config.busListener);
    }

    protected void releaseCallControl() {
        Logger.debug(LOG_TAG, "releaseCallControl");
        if (callControl != null) {
            // Destroys the control, shuts down its call service and nulls the field, so a second
            // release does nothing.
            callControl.onDestroy();
            callControl.shutdownCallService();
            callControl = null;
        }
    }

    /*
     * @see
     * app.call.state.CallContext#getIntent()
     */
    public Intent getIntent() {
        return startIntent;
    }

    public CallControl getAudioController() {
        return callControl;
    }

    /*
     * @see
     * app.call.state.CallContext#getHandler()
     */
    public Handler getHandler() {
        return handler;
    }

    /*
     * @see
     * app.call.state.CallContext#getParent()
     */
    public Service getParent() {
        return service;
    }

    /*
     * @see
     * app.call.state.CallContext#getFlowController()
     */
    public CommonCallState getFlowController() {
        return busyHandler;
    }

    /*
     * @see
     * app.call.state.CallContext#getCallView()
     */
    public CallUi getCallView() {
        return callUi;
    }

    public CallHandler.CallListeners getCallEvent() {
        return config;
    }

    /*
     * @see
     * app.call.state.CallContext#isContextAlive()
     */
    public boolean isContextAlive() {
        return serviceRunning;
    }

    /*
     * @see
     * app.call.state.CallContext#isSpeakerphoneOn()
     */
    public boolean isSpeakerphoneOn() {
        // Returns the flag written by setCallActive.
        return ringing;
    }

    public boolean isCallRestricted(Call call) {
        return false;
    }

    public boolean canAcceptCall(Call inCall) {
        // During any of the four outgoing setup states, the new call gets a listener that does
        // nothing, the flow controller is told of the invite, the call is rejected with status
        // 486, and a missed-call notification is posted. false tells the caller not to take the
        // call.
        if (state instanceof OutgoingBindingState
                || state instanceof OutgoingBusConnectingState
                || state instanceof OutgoingWaitingSessionState
                || state instanceof OutgoingSessionStartingState) {
            // 発信処理中の着信は Busy で拒否する
            Logger.info(LOG_TAG, "onInvited: state is busy.");
            // Every callback of the rejected call lands in this empty listener, so its later
            // events change nothing here.
            inCall.setCallListener(new Call.CallAdapter(){
                public void onAccepted(Call call) {
                }

                public void onAlerting(Call call) {
                }

                public void onConnected(Call call) {
                }

                public void onDisconnected(Call call) {
                }

                public void onRejected(Call call) {
                }

                public void onError(Call call, int message, int cause) {
                }

                public void onStateChanged(Call call, int newState, String status) {
                }

                public void onHeld(Call call) {
                }

                public void onResumed(Call call) {
                }

                public void onMuteChanged(Call call, boolean newState) {
                    // no impl.
                }

                public void onRinging(Call call) {
                }

                public void onFailed(Call call, int statusCode, String reasonPhrase) {
                }

                public void onCancelled(Call call) {
                }

                public void onTerminated(Call call) {
                }

                public void onUpdated(Call call) {
                }
            });
            busyHandler.onInvited(this, inCall);
            // An IOException from reject is ignored, and the missed-call notification and the
            // false return still follow.
            try {
                inCall.reject(486);
            } catch (IOException e) {
                // ignored
            }
            stopCallService();
            return false;
        }

        return true;
    }

    public boolean isAudioRouteActive(int timerId) {
        // Reports whether CallTimer currently has a timer running under this id.
        return timer.isTimerStarted(timerId);
    }

    /*
     * @see
     * app.call.state.CallContext#isCallActive()
     */
    public boolean isCallActive() {
        return inCall;
    }

    /*
     * @see
     * app.call.state.CallContext#isIncomingCall()
     */
    public boolean isIncomingCall() {
        return scoConnected;
    }

    /*
     * @see
     * app.call.state.CallContext#isConferenceActive()
     */
    public boolean isConferenceActive() {
        return uiVisible;
    }

    /*
     * @see
     * app.call.state.CallContext#isMuted()
     */
    public boolean isMuted() {
        return micMuted;
    }

    /*
     * @see
     * app.call.state.CallContext#isOnHold()
     */
    public boolean isOnHold() {
        return wasConnected;
    }

    protected void setUiKeepScreen(boolean state) {
        // callUi must be bound.
        callUi.onKeyguardChanged(state);
    }

    public void setSpeakerphone(boolean enabled) {
        uiVisible = enabled;
    }

    public void setSpeakerRoute(boolean enabled) {
        // The flag returned by isCallActive follows enabled each time, while the isOnHold flag is
        // set on the first true and kept.
        inCall = enabled;
        if (!wasConnected) {
            if (enabled) {
                wasConnected = true;
            }
        }
    }

    public void setRingerMuted(boolean enabled) {
        keepAlive = enabled;
    }

    public void setMicMuted(boolean b) {
        micMuted = b;
    }

    /*
     * @see
     * app.call.state.CallContext#setCallActive(boolean)
     */
    public void setCallActive(boolean active) {
        ringing = active;
    }

    public void setHandsetRoute(boolean enabled) {
        scoConnected = enabled;
    }

    /*
     * @see
     * app.call.state.CallContext#getCallSettings()
     */
    public AudioRoute getCallSettings() {
        return mediaSession;
    }

    public void updateCallSettings(AudioRoute settings) {
        this.mediaSession = settings;
    }

    protected void setupImsService() {
        Logger.debug(LOG_TAG, "setupImsService");
        // Starts the IMS service in the foreground with the start intent supplied by the same
        // launcher.
        imsService.startForegroundServiceCompat(service, imsService.getStartIntent(service));
    }

    protected void releaseWakelock() {
        Logger.debug(LOG_TAG, "releaseWakelock");
        if (walkLockHolder != null) {
            walkLockHolder.destroy();
            walkLockHolder = null;
        }
    }

    protected void setupWakelock() {
        Logger.debug(LOG_TAG, "setupWakelock");
        walkLockHolder = new CpuWakeControl(service, handler);
    }

    protected void setupTimer() {
        Logger.debug(LOG_TAG, "setupTimer");
        timer = new CallTimer(handler, eventListener);
    }

    public void startTimer(int timerType, int keyCode, long delay) {
        timer.startTimer(timerType, keyCode, delay);
    }

    /*
     * @see
     * app.call.state.CallContext#cancelTimer(int)
     */
    public void cancelTimer(int timerType) {
        timer.cancelTimer(timerType);
    }

    public void restartTimer(int timerId, int keyCode, long delay) {
        timer.restartTimer(timerId, keyCode, delay);
    }

    public void stopTimer() {
        // Cancels every running timer, including the bind timer; cleanup calls this.
        timer.cancelAll();
    }

    public LeadingRtp getCallManager() {
        return audioSession;
    }

    public CpuWakeControl getWakeControl() {
        return walkLockHolder;
    }

    protected void startBusConnect() {
        Logger.debug(LOG_TAG, "startBusConnect");
        callControl.connectFrameworkBus();
    }

    /*
     * @see
     * app.call.state.CallContext#getCallSession(int)
     */
    public Call getCallSession(int index) {
        // The only valid index is 0, because there is one slot; any other index throws
        // ArrayIndexOutOfBoundsException.
        return calls[index];
    }

    public void bindCallSession(Call call, int index) {
        calls[index] = call;
    }

    protected void setupUi(Activity activity) {
        // A null activity keeps the current callUi. Otherwise a new wrapper replaces it and the
        // isConferenceActive flag is set.
        if (activity != null) {
            callUi = createUi(activity);
            setSpeakerphone(true);
        }
    }

    protected CallUi createUi(Activity activity) {
        return new CallUi(activity, this, config.operationListener);
    }

    protected CallControl createCallControl(Context context) {
        return CallControl.getInstance(context, new CallControlFactory());
    }

    public String getCallNumber() {
        return remoteNumber;
    }

    public void setDisplayName(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    protected void updateUiIntent(Intent intent) {
        if (callUi != null) {
            callUi.onIntent(intent);
        }
    }

    protected void releaseUiOnly() {
        releaseUi();
    }

    protected void cleanupCall() {
        cleanup();
    }

    public void onCleanupHook() {
    }

    protected void onCallIdle() {
    }

    /*
     * @see
     * app.call.state.CallContext#setCallType(int)
     */
    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setCallMode(int callType) {
        Logger.verbose(LOG_TAG, "start incoming CallActivity");

        setSpeakerphone(true);

        Intent intent;
        // From Android 10 on, the resolver helper builds the activity intent. Before that, the
        // intent targets CallActivity directly and needs NEW_TASK because it is started from a
        // service.
        if (DeviceProfile.isAndroid10OrLater(getParent())) {
            CallServiceResolver helper = getCallIntentFactory();
            intent = helper.createCallIntent(getParent());
        } else {
            intent = new Intent();
            intent.setClass(service, CallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        service.startActivity(intent);

        // The timeout and retry count come from encrypted string resources; Integer.valueOf throws
        // NumberFormatException if a decrypted value is not a number.
        String strTimeout = SecureSettingsUtils.decrypt(service.getString(ResourceIds.StringIds.startCallActivityTimeout()));
        activityTimeout = Integer.valueOf(strTimeout);
        Logger.debug(LOG_TAG, "TIMER_ID_ACTIVITY_BIND defval_start_call_activity_timeout: "
                + activityTimeout);
        String count = SecureSettingsUtils.decrypt(service.getString(ResourceIds.StringIds.startCallActivityCount()));
        restartRetries = Integer.valueOf(count);
        Logger.debug(LOG_TAG, "TIMER_ID_ACTIVITY_BIND defval_start_call_activity_count: "
                + restartRetries);
        // callType rides as the timer key code. With timeout T and count 2, the first launch and
        // two relaunches from isChannelActive are each given T before the third expiry gets false.
        startTimer(TIMER_ID_ACTIVITY_BIND, callType, activityTimeout);
    }

    public boolean isChannelActive(int callType) {
        Logger.debug(LOG_TAG, "restartCallActivity retry count=" + restartRetries);
        // While retries remain, it relaunches CallActivity with a directly built intent and
        // re-arms the bind timer. At zero it returns false and launches nothing.
        if (restartRetries > 0) {
            Intent intent = new Intent();
            intent.setClass(service, CallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);

            startTimer(TIMER_ID_ACTIVITY_BIND, callType, activityTimeout);
            restartRetries--;
            return true;
        }
        return false;
    }

    public void stopCallService() {
        NotificationUtil.onMissedCall(service);
    }

    public void sendMessage(int what, int arg, Object obj) {
        // Posts a message with arg1 = arg and arg2 = 0 onto the service handler.
        handler.sendMessage(handler.obtainMessage(what, arg, 0, obj));
    }

    public CallLogRecord getCallData() {
        return callRecord;
    }

    /*
     * @see app.call.state.CallContext#getCallIntentFactory()
     */
    public CallServiceResolver getCallIntentFactory() {
        return notificationHelper;
    }

    public void setCurrentCall(CallLogRecord record) {
        // Inserts the record through the call-log gateway taken from the object cache; callRecord
        // is left unchanged.
        CallLogGateway db = (CallLogGateway) ObjectCache.get(8);
        db.insertCallLog(service, record);
    }

    /*
     * @see
     * app.call.state.CallContext#getCurrentCall()
     */
    public CallLogRecord getCurrentCall() {
        return callRecord;
    }

    public void setCallEntry(CallLogRecord record) {
        // Saves through the gateway's saveCallLog; callRecord is left unchanged.
        CallLogGateway dao = (CallLogGateway) ObjectCache.get(8);
        dao.saveCallLog(service, record);
    }

    /*
     * @see
     * app.call.state.CallContext#getCallById(int)
     */
    public CallLogRecord getCallById(int id) {
        // Creates a new record for the id, stamps it with the current time and makes it the record
        // returned by getCurrentCall and getCallData.
        callRecord = new CallLogRecord(id);
        callRecord.setDate(System.currentTimeMillis());
        return callRecord;
    }

    /*
     * @see
     * app.call.state.CallContext#setAutoAnswer(boolean)
     */
    public void setAutoAnswer(boolean enabled) {
        Logger.verbose(LOG_TAG, "notifyClientBusy: " + enabled);
        // Sends the flag as the phone busy state through the resolver helper: true from
        // initialize, false from cleanup.
        notificationHelper.sendPhoneState(service, enabled);
    }

    public void setCallFlag(int flag) {
        lastStatus = flag;
    }

    public int getCallCount() {
        return lastStatus;
    }

    protected int getCallCount2() {
        return 1;
    }

    public boolean isCallFlagSet(int flag) {
        return false;
    }

    public boolean isRingingResponse() {
        // Returns false while the outgoing session is pending. Otherwise it returns true only when
        // the telephony monitor reports the phone idle.
        if (state instanceof OutgoingWaitingSessionState) {
            Logger.info(LOG_TAG, "isRingingResponse: state is busy.");
            return false;
        }
        return !isServiceBound();
    }

    public void setCallInfo(CallLogRecord info) {
        this.callRecord = info;
    }

    /*
     * @see app.call.state.CallContext#getCallBroadcast()
     */
    public Intent getCallBroadcast() {
        return pendingIntent;
    }

    /*
     * @see
     * app.call.state.CallContext#sendCallIntent(android
     * .content.Intent)
     */
    public void sendCallIntent(Intent intent) {
        // An intent that the flow controller recognises as an action intent clears the pending
        // intent and fires onDismissed. Any other intent is ignored.
        if (getFlowController().isActionIntent(intent)) {
            handleIntent(null);
            config.timeoutListener.onDismissed();
        }
    }

    public void handleIntent(Intent intent) {
        pendingIntent = intent;
    }

    public void showNotification(int taskHandle, Notification notification) {
        notificationManager.notify(taskHandle, notification);
    }

    public void cancelNotification(int taskHandle) {
        notificationManager.cancel(taskHandle);
    }

    public void clearCallState() {
        Logger.debug(LOG_TAG, "setOnlineNotification");
        CallLogRecord call = getCurrentCall();

        // getCurrentCall must be non-null here. The foreground notification, id 4097, shows the
        // record's cached name and number, and the heads-up notification is then dismissed.
        Notification notification = notificationHelper.buildNotification(service, call.getCachedName(),
                call.getNumber());
        getParent().startForeground(4097, notification);
        removeIncomingNotification();
    }

    public void updateCallView() {
        Logger.debug(LOG_TAG, "removeOnlineNotification");
        // Leaves foreground and removes its notification, then cancels notifications 4099, 4100
        // and 4101 and the heads-up notification.
        getParent().stopForeground(Service.STOP_FOREGROUND_REMOVE);
        cancelNotification(4099);
        cancelNotification(4100);
        cancelNotification(4101);
        removeIncomingNotification();
    }

    public void removeIncomingNotification() {
        Logger.verbose(LOG_TAG, "removeIncomingNotification");
        getCallIntentFactory().sendHeadsUpDismissed(getParent());
    }

    protected CommonCallState createBusyHandler() {
        return new CallStateListener();
    }

    public boolean isServiceBound() {
        Logger.info(LOG_TAG, "isPhoneCallBusy: " + !telephonyMonitor.isPhoneIdle());
        // true whenever the telephony monitor reports that the phone is not idle.
        return !telephonyMonitor.isPhoneIdle();
    }

    public boolean isHeadsetConnected() {
        Logger.info(LOG_TAG, "isCallingBusy: " + telephonyMonitor.isNotCalling());
        // Returns the monitor's isNotCalling result as it is.
        return telephonyMonitor.isNotCalling();
    }

    public long getCallDuration() {
        String delay = SecureSettingsUtils.decrypt(getParent().getString(
                ResourceIds.StringIds.delayToCheckScoDisconnection()));
        // The value comes from an encrypted string resource. null or non-numeric text gives 0: for
        // example "5" gives 5, while "abc" logs a warning and gives 0.
        if (delay != null) {
            long second = 0L;
            try {
                second = Long.valueOf(delay);
                return second;
            } catch (NumberFormatException e) {
                Logger.warn(LOG_TAG, "Failed to parse defval_delay_to_check_sco_disconnection.");
            }
        }
        return 0L;
    }

    /*
     * @see app.call.state.CallContext#getCallResult()
     */
    public CallResult getCallResult() {
        return callHolder;
    }

    public CallingStateMonitor getTelephonyMonitor() {
        return telephonyMonitor;
    }

    public void stopRingtone() {
        setSpeakerphone(true);
    }

    public int getCurrentCallId() {
        // Returns the value last passed to setCallType, 0 by default.
        return callType;
    }

    public int indexOfCall(Call call) {
        // Linear search using call.equals, so call must be non-null. The result is -1 when no slot
        // holds the call; with one slot the answer is 0 or -1.
        for (int i = 0; i < getCallCount2(); i++) {
            if (call.equals(calls[i])) {
                return i;
            }
        }
        return -1;
    }
}
