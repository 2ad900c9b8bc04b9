package com.altaria.android.ims.core.service;

import app.notification.NotificationHelper;
import app.notification.ResourceRegistry;
import app.service.ServiceEvent;
import app.util.AddressHelper;
import app.util.AlarmScheduler;
import app.util.AlarmSetter;
import app.util.NetworkUtil;
import app.util.LogLevels;
import app.util.Logger;
import app.util.SecureSettingsUtils;
import app.util.DeviceProfile;
import app.util.WakeLockManager;
import app.voip.bridge.IntentActions;
import app.voip.bridge.ImsServiceLauncher;
import app.voip.bridge.ImsSettingsHandler;
import app.voip.bridge.ServiceNotice;
import app.brabevik.NetworkMonitor;
import app.brabevik.NetworkState;
import app.device.DeviceEnvironment;
import app.device.ObjectCache;
import app.bridge.CancelListener;
import app.bridge.FrameworkBridge;
import app.bridge.PendingRequestHandler;
import app.register.FeatureMode;
import app.register.FrameworkEvent;
import app.register.FrameworkListener;
import app.register.SipRegistrationEnabler;
import app.bus.BusException;
import error.BusRuntimeException;
import ims.info.ImsFramework;
import ims.settings.ConfigUtils;
import ims.settings.ImsSettingsItem;
import auth.AkaAuthenticator;
import auth.AkaParams;
import auth.AuthIdentity;
import sip.RetryAfterHeader;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core.TransactionId;
import sip.core.TransactionListener;
import sip.core2.BusStatus;
import sip.core2.DialogMessage;
import sip.core2.CodeTable;
import sip.core2.ErrorInfo;
import sip.core2.FrameworkException;
import sip.core2.FrameworkNotice;
import sip.core2.ImsHost;
import sip.core2.StateNames;
import sip.core2.PrefValueParser;
import sip.core2.ProfileRegistry;
import sip.core2.SessionConfig;
import sip.core2.SessionManager2;
import sip.core2.SipMessage;
import sip.core2.TransitionEvent;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.altaria.android.ims.framework.master.MasterBusMgr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the Android service, as the ImsHost that the framework calls back into for settings,
 * wake locks, scheduling and authentication, and as the MessageCallback of its own handler thread.
 * Most state changes happen inside handleMessage on that thread. The binders, the receiver and the
 * timers run on other threads and mostly just queue messages.
 */
public class ImsService extends Service implements IntentActions, enabler.IntentActions, ImsHost, PendingRequestHandler, CancelListener, ImsServiceHandlerThread.MessageCallback {
    private static final String LOG_NAME_SERVICE = "ImsService";
    private static final String WAKE_LOCK_TAG = "ImsService";

    private static final String BEAGLE_ENABLER_ID = "framework";
    private static final String FRAMEWORK_CORE_ENABLER_ID = "framework.core";
    private static final String BEAGLE_SETTINGS_ID = "beagle";
    private static final String VOIP_ENABLER_ID = "spitz.call";

    private static final int MSG_RECOVERY_TYPE_TIMER_W = 1;
    private static final int MSG_RECOVERY_TYPE_TIMER_X = 2;

    private static final int IDL_RECOVERY_TIMER = 1;
    private static final int IDL_SETTINGS_TIMER = 2;
    private static final int IDL_DIALOGS_TIMER = 3;
    private static final int IDL_PUSH_REQUEST = 4;

    private static final String CAUSE_KEY = "cause";
    private static final String CAUSE_AUTO = "auto";
    private static final String CAUSE_USER = "user";
    private static final String CAUSE_BOOT_ONLY = "boot_only";
    private static final String CAUSE_PUSH = "push";
    private static final String CAUSE_RECOVER = "recover";
    private static final String SETTINGS_BEAGLE_REGISTERING_KEY = "registering";
    private static final String SETTINGS_BEAGLE_NETWORK_KEY = "network_connected";

    private static final long BARRED_RESTART_TIME = 5 * 1000;

    private static final String RESTART_DELAY_KEY = "delay";
    private static final int MSG_IMS_SETTINGS_KEY = 65537;
    private static final int MSG_IMS_REGISTER_STATE_KEY = 65538;
    private static final int MSG_IMS_NETWORK_STATE_KEY = 65540;
    private static final int MSG_IMS_RETRY_DELAY_KEY = 65545;
    private static final int MSG_IMS_DEFAULT_EXPIRES_KEY = 65554;
    private static final int MSG_IMS_RESTART_TIME_KEY = 65556;
    private static final int MSG_IMS_RESTART_DELAY_KEY = 65557;
    private static final int MSG_IMS_AUTHORIZATION_KEY = 196612;

    private static final int MSG_IMS_IDENTITY_KEY = 196616;
    private static final int MSG_IMS_USERNAME_KEY = 196619;
    private static final int MSG_IMS_REALM_KEY = 196620;
    private static final int MSG_IMS_PW_LENGTH = 196625;

    private static final int MSG_IMS_LOCAL_PORT_KEY = 262145;
    private static final int MSG_IMS_OUTBOUND_URI_KEY = 262147;
    private static final int MSG_IMS_PUSH_PROVISIONED = 327681;

    private static final int BEAGLE_LOG_LEVEL_KEY = 1114113;
    private static final int BEAGLE_RETRY_INTERVAL_KEY = 1114132;
    private static final int BEAGLE_LOCAL_IP_KEY = 1245193;
    private static final int BEAGLE_RESTART_TIME_KEY = 1507329;
    private static final int BEAGLE_WIFI_LOCK_KEY = 131078;
    private static final int BEAGLE_PUSH_ENABLED_KEY = 131096;
    private static final int SUBID_DEFAULT = 0;
    private static final int NO_RESTART_DELAY = 0;
    static {
        // The IPv6 preference is switched off only on SDK level 8. The logger tag and level are
        // set only if no tag exists yet, so an earlier setup elsewhere in the process is kept.
        if (DeviceProfile.getSdkVersion() == 8) {
            System.setProperty("java.net.preferIPv6Addresses", "false");
        }
        if (null == Logger.getTag()) {
            Logger.setTag(LOG_NAME_SERVICE);
            Logger.setLevel(10);
        }
    }

    private static final int STOP_REQ_TIMEOUT = 1000;

    /**
     * Holds the user-started flag per thread. handleStart sets it on the handler thread only for
     * the length of bootIms. Code running on any other thread, such as the lazy-restart thread in
     * onFrameworkNotice, always reads the initial FALSE.
     */
    private static ThreadLocal<Boolean> userActionImsStart =
        new ThreadLocal<Boolean>() {
        @Override
            protected synchronized Boolean initialValue() {
            return Boolean.FALSE;
        }
    };
    /**
     * Created by imsConfig.createConnector in onCreate and registered as a listener source for the
     * framework. It is started only on the first auto-start boot and cleared in onDestroy.
     */
    private SessionManager2 enablerRegistry;
    /**
     * Static so it outlives this instance. restartForPushOnOff sets it just before finishing.
     * onDestroy then keeps the notification and starts the next instance with it, and that
     * instance's initFramework reads it and sets it back to null.
     */
    private static Intent pushOnOffRestartIntent = null;
    private PowerManager powerManager;
    private UsageStatsManager usageStatsManager;
    private AlarmManager alarmManager;
    private AlarmScheduler alarmScheduler;
    private AlarmSetter alarmSetter;
    /**
     * Non-null exactly while a recovery alarm is pending. hasRecoveryAlarm and
     * isRecoveryAllowedForIms use this as the test for Timer-W or Timer-X. Most writes happen
     * under the service monitor.
     */
    private PendingIntent recoveryAlarmIntent;

    /**
     * Wake-lock manager. When isEnablerActive is false, the service holds only its own
     * WAKE_LOCK_TAG lock through it, taken in startIms and released by the halt and stop paths.
     */
    private WakeLockManager imsBridge;
    private WifiManager.WifiLock wifiLock;
    private ServiceNotice lastNotify;
    private ServiceNotice dialogNotify;
    protected ImsServiceHandlerThread messageHandler;
    /**
     * Set by finishService and onDestroy. Once it is true, handleMessage drops every queued
     * message and calls stopSelf, and exceptions during teardown are logged instead of rethrown.
     */
    private boolean finishing;
    private ImsServiceLauncher imsConfig;
    private boolean pushOnOffRestarting;
    private NetworkMonitor networkMonitor;
    private NetworkState networkState;
    private final NetworkMonitor.ConnectivityListener networkCallback = new NetworkCallbackListener();
    private ImsSettingsAdapter supervisor;
    protected NotificationManager notificationManager;
    private ImsSettingsHandler settingsDb;
    private ImsFramework framework;
    private AkaAuthenticator securityMgr;

    /**
     * Tells the reconnect handlers and refreshIms whether IMS should be running. Start paths set
     * it to true, and stop, quick-stop and halt paths set it to false before acting.
     */
    private boolean imsStartRequested = true;
    private SettingsObserver settingsObserver;

    /**
     * True until the first bootIms that finds auto start enabled. initFramework sets it again.
     * While it is true, startFramework skips its wait for network information and handleStart lets
     * boot-only and auto causes through.
     */
    private boolean firstBoot = true;

    /**
     * The restart-time setting as last loaded. checkRestartTimeUpdate compares the database value
     * with it and triggers a restart when they differ.
     */
    private long restartTimeMs = 0L;
    /**
     * The event types handed to ImsServiceHandlerThread together with this callback.
     */
    private static final ServiceEvent[] deferredEvents =
                                            new ServiceEvent[] {ServiceEvent.SETTINGS_CHANGED, ServiceEvent.TRY_REGISTERING};

    /**
     * Set by the quick-down action. The next stopped or error notice (type 1 or 2) then halts and
     * finishes the service instead of continuing.
     */
    private boolean quitOnStopped = false;
    /**
     * Set when startIms finds the framework stopping (state 4 or 5). The next type 1 or 2 notice
     * starts IMS again 3 seconds later.
     */
    private boolean lazyRestart = false;
    /**
     * The registering value last broadcast. onFrameworkNotice sends a new broadcast only when the
     * computed value differs from it.
     */
    private boolean registering = false;
    /**
     * Set by onCancel and cleared by onRequestRejected. controlBinder.isActive reports this field.
     */
    private boolean cancelledByVoip = false;
    /**
     * Records a restart that checkRestartTimeUpdate held back while dialogs or the VoIP enabler
     * were active. onVoipEnablerDisconnected performs it once no dialogs remain, and startIms
     * clears it.
     */
    private boolean restartPending = false;
    /**
     * Dialog ids currently in progress, locked on the set itself rather than on the service.
     * Because it is a set, a dialog reported twice counts once.
     */
    private final Set<String> activeDialogs = new HashSet<>();

    private MasterBusMgr masterBusMgr;

    /**
     * Handler on the main looper
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when a type-3 notice yields no recovery delay. While it is true, the recovery checks
     * refuse and startIms halts instead of starting. Only a change of the restart-time setting
     * clears it.
     */
    private boolean fatalError = false;

    /**
     * Throttle for user-started recoveries. startUserRecoveryTimer clears it, and
     * UserRecoveryEnabler sets it again after the retry interval.
     */
    private boolean userRecoveryEnabled = true;
    private ScheduledFuture<?> userRecoveryTimer = null;

    /**
     * The last value passed to setIdle. Only a change from false to true arms an idle timer.
     */
    private boolean idle = false;
    /**
     * The one pending idle task and its timer id (IDL_* constant), or null and -1 when none is
     * pending. These fields are written only under the service monitor.
     */
    private ScheduledFuture<?> idleTimer = null;
    private int idleTimerId = -1;
    private boolean toastOnRestart = true;
    /**
     * Set by onPushRequest before booting. It lets the next onNetworkConnected start IMS even when
     * isRecoveryEnabled is false, and it is cleared there.
     */
    private boolean pushPending = false;
    /**
     * Result of updateUserStartFlag. When it is true, the next setIdle(true) arms the settings
     * timer instead of the recovery timer and clears the flag.
     */
    private boolean userStartAllowed = false;
    /**
     * Time of the last push-triggered recovery cancel in state 3. An idle timeout within
     * BARRED_RESTART_TIME of it re-arms the timer instead of halting.
     */
    private long lastRestartTime = 0L;
    /**
     * Why the service is in the push process. setPushProcessReason keeps the first non-null value
     * until it is cleared with null.
     */
    private String pushReason = null;
    private boolean voipConnected = false;
    /**
     * Debounce for tryRegister. While it is true, further TRY_REGISTERING messages are ignored; it
     * is cleared 5 seconds later on the main looper.
     */
    private boolean tryRegisterPending = false;

    /**
     * Runs on the main thread. Alarm and pending-request intents are forwarded to the handler
     * thread, while registering-state requests are answered directly with a broadcast.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IntentActions.alarmAction.equals(action)) {
                Logger.d(LOG_NAME_SERVICE, "BroadcastReceiver: ACTION_IMS_ALARM");
                logAlarmPermission();
                sendMessage(ServiceEvent.ALARM, SUBID_DEFAULT, SUBID_DEFAULT, intent);
                logDeviceIdle();
                logAppStandbyBucket();
            } else if (IntentActions.pendingRequestAction.equals(action)) {
                Logger.d(LOG_NAME_SERVICE, "BroadcastReceiver: ACTION_IMS_PENDING_REQUEST");
                sendMessage(ServiceEvent.PENDING_REQUEST, SUBID_DEFAULT, SUBID_DEFAULT, intent);
            } else if (IntentActions.requestUpdateRegisteringAction.equals(action)) {
                Logger.d(LOG_NAME_SERVICE, "BroadcastReceiver: ACTION_IMS_REQUEST_UPDATE_REGISTERING");
                broadcastRegisteringState();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Logger.i(LOG_NAME_SERVICE, "BroadcastReceiver: ACTION_SCREEN_ON");
                // When recovery is disabled, the early return skips onStateReceived for screen-on
                // as well. Screen and idle actions are only registered for isNcomFmc profiles, see
                // initFramework.
                if (!isRecoveryEnabled()) {
                    if (Logger.isDebugEnabled()) {
                        Logger.d(LOG_NAME_SERVICE, "handleStart: skip try_registering, recovery disabled");
                    }
                    return;
                }
                sendMessage(ServiceEvent.TRY_REGISTERING, SUBID_DEFAULT, SUBID_DEFAULT, null);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Logger.i(LOG_NAME_SERVICE, "BroadcastReceiver: ACTION_SCREEN_OFF");
            } else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                Logger.i(LOG_NAME_SERVICE, "BroadcastReceiver: ACTION_DEVICE_IDLE_MODE_CHANGED");
                logDeviceIdle();
                logAppStandbyBucket();
            }
            // Subclass hook, reached for every action except a screen-on that was refused above.
            onStateReceived(context, intent);
        }
    };

    /**
     * Binder returned for beagleAction. Each control call only queues a message, so the work
     * happens on the handler thread. The method-to-event mapping is refresh to IMS_QUICK_STOP,
     * release to IMS_HALT and reset to IMS_RESTART, with arg1 0, so a halt from here is never
     * skipped by applyHaltRequest.
     */
    private final IBinder controlBinder = new Beagle.BeagleStub() {
        @Override
        public void refresh() {
            Logger.i(LOG_NAME_SERVICE, "IBeagle.quickStopIms");
            sendMessage(ServiceEvent.IMS_QUICK_STOP, SUBID_DEFAULT, SUBID_DEFAULT, null);
        }

        @Override
        public int queryValue(String enablerId) {
            Logger.i(LOG_NAME_SERVICE, "IBeagle.getEnablerState; enablerId=[" + enablerId + "]");
            return ImsService.this.getEnablerState(enablerId);
        }

        @Override
        public void release() {
            Logger.i(LOG_NAME_SERVICE, "IBeagle.haltIms");
            sendMessage(ServiceEvent.IMS_HALT, SUBID_DEFAULT, SUBID_DEFAULT, null);
        }

        @Override
        public void stop() {
            Logger.i(LOG_NAME_SERVICE, "IBeagle.stopIms");
            sendMessage(ServiceEvent.IMS_STOP, SUBID_DEFAULT, SUBID_DEFAULT, null);
        }

        @Override
        public void start() {
            Logger.i(LOG_NAME_SERVICE, "IBeagle.startIms");
            sendMessage(ServiceEvent.IMS_START, SUBID_DEFAULT, SUBID_DEFAULT, null);
        }

        @Override
        public void reset() {
            Logger.i(LOG_NAME_SERVICE, "IBeagle.restartIms");
            sendMessage(ServiceEvent.IMS_RESTART, SUBID_DEFAULT, SUBID_DEFAULT, null);
        }

        // Reports cancelledByVoip, which onCancel sets and onRequestRejected clears.
        @Override
        public boolean isActive() {
            return cancelledByVoip;
        }
    };

    /**
     * Binder returned for userInterfaceAction. Its methods run on a binder thread and read service
     * fields directly, without going through the handler.
     */
    private final IBinder registerBinder = new UserInterface.UserInterfaceStub() {
        @Override
        public boolean isDisplayed() {
            return isReadyToTryRegister();
        }

        @Override
        public boolean isInteractive() {
            return isVoipConnectedNow();
        }

        // Sends the registering broadcast again and returns the same value, so the caller and the
        // receivers see the same state.
        @Override
        public boolean isLocked() {
            return broadcastRegisteringState();
        }
    };

    ServiceNotice foregroundNotify = null;
    /**
     * Armed by onStartCommand for push or user causes. If the recovery idle timer (id 1) is still
     * pending, the reason is left for onIdleTimeout to clear, because that timer's expiry clears
     * it itself.
     */
    private Runnable pushTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onPushTimeout();
            // Example: the push timeout fires while idle timer 1 is pending, so pushReason stays
            // set and isPushCallActive stays true until that timer expires.
            if (!isRecoveryIdleTimerActive()) {
                setPushProcessReason(null);
            }
        }
    };

    // counts INVITE transactions on the server and client side
    private final TransactionListener inviteTransactionListener =
        new TransactionListener() {

        // Outstanding server-side and client-side INVITE counts. onInviteStarted fires whenever
        // either count goes from 0 to 1, while onInviteCleared fires only when one count drops to
        // 0 and the other is already 0.
        private int serverInviteCount = 0;
        private int clientInviteCount = 0;

            // Decrements the server-side count. Example: server 1 and client 0 drop to server 0
            // and client 0, which fires onInviteCleared; with client still at 1 nothing fires.
            @Override
                public void onRequest(final TransactionId tid) {
                // Only transactions whose method code is 2 are counted; null ids and other methods
                // are only logged.
                if (tid != null && 2 == tid.getMethod()) {
                    if (0 == --serverInviteCount && 0 == clientInviteCount) {
                        onInviteCleared();
                    }
                }
                Logger.d(LOG_NAME_SERVICE, "afterRemoveServerTransaction: " + tid + " inviteCount: " + serverInviteCount);
                }

            // Decrements the client-side count, firing onInviteCleared only when the server-side
            // count is also 0.
            @Override
            public void onProvisional(final TransactionId tid) {
                if (tid != null && 2 == tid.getMethod()) {
                    if (0 == --clientInviteCount && 0 == serverInviteCount) {
                        onInviteCleared();
                    }
                }
                Logger.d(LOG_NAME_SERVICE, "afterRemoveClientTransaction: " + tid + " inviteCount: " + clientInviteCount);
                }

            // Increments the server-side count. Reaching exactly 1 fires onInviteStarted even if
            // client transactions are already open.
            @Override
            public void onCancel2(final TransactionId tid) {
                if (tid != null && 2 == tid.getMethod()) {
                    if (1 == ++serverInviteCount) {
                        onInviteStarted();
                    }
                }
                Logger.d(LOG_NAME_SERVICE, "afterCreateServerTransaction: " + tid + " inviteCount: " + serverInviteCount);
                }

            // Increments the client-side count. Example: server 1 then a client create makes
            // client 1, so onInviteStarted fires a second time before any clear.
            @Override
            public void onFinal(final TransactionId tid) {
                if (tid != null && 2 == tid.getMethod()) {
                    if (1 == ++clientInviteCount) {
                        onInviteStarted();
                    }
                }
                Logger.d(LOG_NAME_SERVICE, "afterCreateClientTransaction: " + tid + " inviteCount: " + clientInviteCount);
            }

            // The remaining transaction callbacks do not affect the counts.
            @Override
            public void onError(TransactionId tid) {
            }

            @Override
            public void onTimeout(TransactionId tid) {
            }

            @Override
            public void onTerminated(TransactionId tid) {
            }

                @Override
            public void onCompleted(TransactionId tid) {
            }
    };

    /**
     * Runs on the handler thread for SETTINGS_CHANGED. The log level is applied first, so messages
     * from the wifi-lock and restart steps already follow the new level.
     */
    protected void onSettingsChanged(boolean cached) {
        // Update log level
        updateLogLevel();

        // acquire or release the wifi lock according to the settings
        refreshWifiLockState();

        // check the restart time and perform the restart
        checkRestartTimeUpdate();
    }
    /**
     * Empty hook called at the end of stateReceiver for every action that was not refused.
     */
    protected void onStateReceived(Context context, Intent intent) {
    }

    protected ImsServiceLauncher getImsConfig() {
        return imsConfig;
    }

    /**
     * Only logs whether a push on/off restart intent was pending when this instance initialised.
     */
    public void setPushWakeRestarting(boolean on) {
        Logger.d(LOG_NAME_SERVICE, "onImsSettingsInitialized " + "isPushOnOffRestarting: " + on);
    }

    /**
     * Recovery plan computed by computeRecoveryTimer. Callers treat a positive delay as an
     * absolute wall-clock time in milliseconds: it is subtracted from System.currentTimeMillis for
     * durations and passed to an RTC alarm. A mode of 0 with delay -1 means no recovery.
     */
    protected class RecoveryTimer {
        /** recovery mode */
        private int mode;
        /** recovery alarm time */
        private long delay;

        public RecoveryTimer(int mode, long delay) {
            this.mode = mode;
            this.delay = delay;
        }
    }

    /**
     * Installed on the core enabler in initFramework. It turns core-enabler events, notices and
     * errors into status notifications and error log lines, choosing the handling by the
     * configured profile.
     */
    private final class CoreEnablerListener implements FrameworkListener {
        /**
         * Handling for isNcomFmcC profiles, reached only for code 1. TXN_TIMEOUT changes the
         * notification only while the connecting icon (type 2) is shown, putting back the starting
         * icon; OK shows ready, and any other detail shows starting.
         */
        private void handleLegacyEvent(FrameworkEvent ev) {
            if (1 == ev.getCode()) {
                if ("TXN_TIMEOUT".equals(ev.getDetail())) {
                    // Comparing icon ids is how the current notification state is read, since
                    // lastNotify keeps only the notice and not a state value.
                    if (null != lastNotify && getNotificationIcon(2) == lastNotify.getIcon()) {
                        notifyBeagleState(new ServiceNotice(
                            getNotificationIcon(1),
                            getText(ResourceRegistry.stringIdsHolder.startingTitleId()),
                            getText(ResourceRegistry.stringIdsHolder.startingTextId()),
                            imsConfig.getDefaultIntent()));
                    }
                    return;
                }
                if ("OK".equals(ev.getDetail())) {
                    notifyBeagleState(new ServiceNotice(
                        getNotificationIcon(0),
                        getText(ResourceRegistry.stringIdsHolder.readyTitleId()),
                        getText(ResourceRegistry.stringIdsHolder.readyTextId()),
                        imsConfig.getDefaultIntent()));
                } else { // generic error
                    notifyBeagleState(new ServiceNotice(
                        getNotificationIcon(1),
                        getText(ResourceRegistry.stringIdsHolder.startingTitleId()),
                        getText(ResourceRegistry.stringIdsHolder.startingTextId()),
                        imsConfig.getDefaultIntent()));
                }
            }
        }

        /**
         * Handling for isNcomFmc profiles with index above 2. TXN_TIMEOUT is ignored here, and an
         * error also re-evaluates the registering flag.
         */
        private void handlePushEvent(FrameworkEvent ev) {
            if (1 == ev.getCode()) {
                if ("TXN_TIMEOUT".equals(ev.getDetail())) {
                    return;
                }
                if ("OK".equals(ev.getDetail())) {
                    notifyBeagleState(new ServiceNotice(
                        getNotificationIcon(0),
                        getText(ResourceRegistry.stringIdsHolder.readyTitleId()),
                        getText(ResourceRegistry.stringIdsHolder.readyTextId()),
                        imsConfig.getDefaultIntent()));
                } else { // generic error
                    notifyBeagleState(new ServiceNotice(
                        getNotificationIcon(1),
                        getText(ResourceRegistry.stringIdsHolder.startingTitleId()),
                        getText(ResourceRegistry.stringIdsHolder.startingTextId()),
                        imsConfig.getDefaultIntent()));
                    // registering stays true only if it was already true and the VoIP enabler is
                    // active. Unlike onFrameworkNotice, this broadcast is sent even when the value
                    // did not change.
                    boolean signalNotify = isVoipEnablerSupported() && registering;
                    registering = signalNotify;
                    Logger.i(LOG_NAME_SERVICE, "sending broadcast. " + "registering=" + "[" + signalNotify + "]");
                    Intent intent = new Intent(IntentActions.updateRegisteringAction);
                    intent.putExtra(SETTINGS_BEAGLE_REGISTERING_KEY, signalNotify);
                    getImsConfig().sendBroadcastCompat(ImsService.this, intent);
                }
            }
        }

            /**
             * Error mapping comes first and applies to every profile. Code 1 with TXN_TIMEOUT,
             * NETWORK_IO or GENERIC becomes an ErrorInfo of type -4, -2 or -99, which
             * notifyBeagleError only logs.
             */
            @Override
        public void onFrameworkEvent(FrameworkEvent ev) {
            Logger.d(LOG_NAME_SERVICE, "CoreEnablerListener.onReceiveEvent: ev=[" + ev + "]");

                if (1 == ev.getCode()) {
                    if ("TXN_TIMEOUT".equals(ev.getDetail())) {
                        notifyBeagleError(new ErrorInfo(FRAMEWORK_CORE_ENABLER_ID, -4));
                    } else if ("NETWORK_IO".equals(ev.getDetail())) {
                        notifyBeagleError(new ErrorInfo(FRAMEWORK_CORE_ENABLER_ID, -2));
                    } else if ("GENERIC".equals(ev.getDetail())) {
                        notifyBeagleError(new ErrorInfo(FRAMEWORK_CORE_ENABLER_ID, -99));
                    }
                }

                // Profile routing, where the first matching branch wins. Profiles that match
                // neither branch only get the generic event notification for code 1.
                int profile = framework.getInt(MSG_IMS_SETTINGS_KEY);
                if (ProfileRegistry.isNcomFmc(profile)
                    && ProfileRegistry.getIndex(profile) > 2) {
                    handlePushEvent(ev);
                    return;
                }

                if (ProfileRegistry.isNcomFmcC(profile)) {
                    handleLegacyEvent(ev);
                    return;
                }

                if (1 == ev.getCode()) {
                    notifyBeagleState(new ServiceNotice(
                        getNotificationIcon(1),
                        getText(ResourceRegistry.stringIdsHolder.eventTitleId()),
                        getText(ResourceRegistry.stringIdsHolder.eventTextId()),
                        imsConfig.getDefaultIntent()));
                }
            }

            /**
             * Watches only type-2 messages from the core enabler. The cast to TransitionEvent
             * relies on type 2 always being that class.
             */
            @Override
            public void onEvent(SipMessage notice) {
                Logger.d(LOG_NAME_SERVICE, "CoreEnablerListener.onNotice: notice=[" + notice + "]");
                if (notice.getMessageType() == 2) {
                    TransitionEvent stateNotice = (TransitionEvent)notice;
                    if (FRAMEWORK_CORE_ENABLER_ID.equals(stateNotice.getSource())) {
                        if (stateNotice.getCurrent() == 0) {
                            if (stateNotice.getCause() != null) {
                                Logger.w(LOG_NAME_SERVICE, "CoreEnabler has stopped. notice=[" + notice + "]");
                            }
                        } else if (stateNotice.getCurrent() == 206 && framework != null
                                && framework.isEnabledFor(FRAMEWORK_CORE_ENABLER_ID, 131077)) {
                            // On current state 206, with setting 131077 enabled, the value under
                            // MSG_IMS_PW_LENGTH is copied into the settings database, username and
                            // realm go to securityMgr, and dialog support is switched off on the
                            // timer service.
                            String password = framework.getStringFor(FRAMEWORK_CORE_ENABLER_ID, MSG_IMS_PW_LENGTH);
                            String username = framework.getStringFor(FRAMEWORK_CORE_ENABLER_ID, MSG_IMS_USERNAME_KEY);
                            String realm = framework.getStringFor(FRAMEWORK_CORE_ENABLER_ID, MSG_IMS_REALM_KEY);
                            settingsDb.setString(FRAMEWORK_CORE_ENABLER_ID, MSG_IMS_PW_LENGTH, password);
                            securityMgr.setUsername(username);
                            securityMgr.setRealm(realm);
                            framework.getTimerService().setDialogSupported(false);
                        }
                    }
                }
            }

            /**
             * Errors are logged through notifyBeagleError before the overridable hook runs.
             */
            @Override
            public void onError(ErrorInfo err) {
                Logger.d(LOG_NAME_SERVICE, "CoreEnablerListener.onReceiveError: err=[" + err + "]");
                notifyBeagleError(err);
            onReceiveErrorHook(err);
        }
    }

    /**
     * Scheduled by startUserRecoveryTimer on the alarm scheduler. It takes the service monitor so
     * it cannot interleave with startUserRecoveryTimer or isUserRecoveryEnabled.
     */
    private class UserRecoveryEnabler implements Runnable {
            @Override
        public void run() {
            synchronized(ImsService.this) {
                userRecoveryEnabled = true;
                userRecoveryTimer = null;
                Logger.d(LOG_NAME_SERVICE, "user recovery is enabled");
            }
        }
    }

    /**
     * Run before every framework start and quick recovery, so default authentication is re-enabled
     * whenever the base profile is IMS. Other profiles leave securityMgr unchanged.
     */
    private void applyCoreSettings() {
        int state = framework.getInt(MSG_IMS_SETTINGS_KEY);
        if (ProfileRegistry.IMS == ProfileRegistry.getBase(state)) {
            securityMgr.enableDefaultAuth();
        }
    }

    /**
     * Copies the field first because onDestroy sets it to null; after destroy this does nothing.
     */
    protected void cancelNotifications() {
        NotificationManager notificationManager = this.notificationManager;
        if (null != notificationManager) {
            notificationManager.cancelAll();
        }
    }

    private void releaseWifiLock() {
        if (null != wifiLock && wifiLock.isHeld()) {
            Logger.i(LOG_NAME_SERVICE, "WifiLock release");
            wifiLock.release();
        }
    }

    /**
     * Re-sends the current registering value without changing it. Used by the receiver's update
     * request and by registerBinder.isLocked.
     */
    private boolean broadcastRegisteringState() {
        Logger.i(LOG_NAME_SERVICE, "sendBroadcastRegisteringState. " + "registering=" + "[" + registering + "]");
        Intent intent = new Intent(IntentActions.updateRegisteringAction);
        intent.putExtra(SETTINGS_BEAGLE_REGISTERING_KEY, registering);
        getImsConfig().sendBroadcastCompat(ImsService.this, intent);

        return registering;
    }

    /**
     * Reads the wifi-lock setting itself, so startIms can call it without checking first.
     */
    private void acquireWifiLock() {
        boolean lockWifi = settingsDb.getBoolean(FRAMEWORK_CORE_ENABLER_ID, BEAGLE_WIFI_LOCK_KEY);
        Logger.d(LOG_NAME_SERVICE, "acquireWifiLock: " + lockWifi + " enabled: " + (lockWifi && null != wifiLock));
        if (!lockWifi) {
            return;
        }
        // The isHeld check keeps the lock from being acquired twice, so one releaseWifiLock call
        // always frees it.
        if (null != wifiLock && !wifiLock.isHeld()) {
            Logger.i(LOG_NAME_SERVICE, "WifiLock acquire");
            wifiLock.acquire();
        }
    }

    /**
     * Reads the framework's push-enabled value (131096), which differs from isPushServiceEnabled's
     * settings key 131098. It is false when there is no framework. It decides whether wake-lock
     * requests from the framework are passed to imsBridge or answered with true and ignored.
     */
    private boolean isEnablerActive() {
        return null != framework ?
            framework.isEnabledFor(BEAGLE_ENABLER_ID, BEAGLE_PUSH_ENABLED_KEY) : false;
    }

    /**
     * Arms an idle timer only on a change from not idle to idle, then records the new value.
     * Setting idle to false always cancels any pending idle timer.
     */
    private synchronized void setIdle(boolean idle) {
        if (Logger.isDebugEnabled()) {
            Logger.d(LOG_NAME_SERVICE, "idle state=[" + idle + "]");
        }

        // Example: idle is already true, so a second setIdle(true) arms nothing. startIms calls
        // setIdle(false) and then setIdle(true) when it needs to re-arm.
        if (idle) {
            if (this.idle != idle) {
                // A pending user start (from updateUserStartFlag) is used once: it selects the
                // settings timer and is cleared.
                if (userStartAllowed) {
                    userStartAllowed = false;
                    scheduleIdleTimer(IDL_SETTINGS_TIMER);
                } else {
                    scheduleIdleTimer(IDL_RECOVERY_TIMER);
                }
            }
        } else {
            // cancel idle timer if active
            stopIdleTimerSync();
        }

        this.idle = idle;
    }

    /**
     * Recovery check for profiles that are not isNcomFmc. The checks run in a fixed order: user
     * throttle, network, fatal error. Only the network refusal updates the notification.
     */
    private boolean isRecoveryAllowed() {
        if (!isUserRecoveryEnabled()) {
            Logger.d(LOG_NAME_SERVICE, "user recovery has been revoked");
            return false;
        }
        // 2 is the value onNetworkDisconnected stores under this key, and 1 the value stored on
        // connect.
        if (2 == framework.getInt(MSG_IMS_NETWORK_STATE_KEY)) {
            Logger.i(LOG_NAME_SERVICE, "skip recovery, network is not available");
            notifyNoRecovery();
            return false;
        }

        if (fatalError) {
            Logger.i(LOG_NAME_SERVICE, "skip recovery, fatal error has been ocurred");
            return false;
        }
        return true;
    }

    /**
     * Stop idle timeout timer if started.
     */
    public synchronized void stopIdleTimer() {
        // cancel(true) interrupts the task if it is already running. Resetting idleTimerId to -1
        // lets isRecoveryIdleTimerActive and getIdleTimerId see that no timer is pending.
        if (null != idleTimer) {
            if (Logger.isDebugEnabled()) {
                Logger.d(LOG_NAME_SERVICE, "cancelling " + getIdleTimerName(idleTimerId) + " task");
            }
            idleTimer.cancel(true); // force interruption
            idleTimer = null;
            idleTimerId = -1;
        }
    }

    /**
     * Recovery check for isNcomFmc profiles. It adds the Timer-W/Timer-X requirement when push is
     * off and otherwise follows isRecoveryAllowed.
     */
    private boolean isRecoveryAllowedForIms() {
        if (!isUserRecoveryEnabled()) {
            Logger.d(LOG_NAME_SERVICE, "user recovery has been revoked");
            return false;
        }

        if (2 == framework.getInt(MSG_IMS_NETWORK_STATE_KEY)) {
            Logger.i(LOG_NAME_SERVICE, "skip recovery, network is not available");
            notifyNoRecovery();
            return false;
        }
        // Without push, recovery is allowed only while Timer-W or Timer-X runs
        if (!isPushServiceEnabled()) {
            SipRegistrationEnabler coreEnabler = (SipRegistrationEnabler)this.framework
                    .getEnabler(FRAMEWORK_CORE_ENABLER_ID);
            // Any one of these is enough: a paused quick recovery in the framework, a pending
            // recovery alarm, or the core enabler reporting that it is recovering.
            boolean paused = this.framework.isRecoveryPaused();
            boolean hasAlarm = hasRecoveryAlarm();
            boolean recovering = coreEnabler != null && coreEnabler.isRecovering();

            if (!paused && !hasAlarm && !recovering) {
                Logger.i(LOG_NAME_SERVICE, "skip recovery, Timer-X and Timer-W not started");
                return false;
            }
        }

        if (fatalError) {
            Logger.i(LOG_NAME_SERVICE, "skip recovery, fatal error has been ocurred");
            return false;
        }

        return true;
    }

    /**
     * Only affects the calling thread; see userActionImsStart.
     */
    private void setUserActionStart(boolean user) {
        Logger.d(LOG_NAME_SERVICE, "setUserActionImsStart: user=" + "[" + user + "]");
        userActionImsStart.set(user);
    }

    /**
     * @return true: canceled false: not found
     */
    private synchronized boolean checkAndCancelRecoveryAlarm() {
        // Cancels in both branches so the log always shows the outcome. The return value only
        // reports whether an alarm was pending, and onImsQuickStart and
        // isUserActionImsStartAllowed log it.
        if (recoveryAlarmIntent == null) {
            cancelRecoveryAlarm();
            return false;
        }

        cancelRecoveryAlarm();
        return true;
    }

    /**
     * When isEnablerActive is false, framework wake-lock requests are acknowledged with true but
     * not taken. The service relies on its single WAKE_LOCK_TAG lock instead.
     */
    @Override
    public boolean requestWakeLock(String lockName) {
        if (isEnablerActive()) {
            return imsBridge.acquire(lockName, SUBID_DEFAULT);
        }
        return true;
    }

    /**
     * Same rule as requestWakeLock, with a timeout passed to imsBridge when the enabler is active.
     */
    @Override
    public boolean requestLimitedWakeLock(String lockName, int timeOut) {
        if (isEnablerActive()) {
            return imsBridge.acquireLimited(lockName, SUBID_DEFAULT, timeOut);
        }
        return true;
    }

    /**
     * Mirrors requestWakeLock: it releases through imsBridge only when the enabler is active.
     */
    @Override
    public boolean releaseWakeLock(String lockName) {
        if (isEnablerActive()) {
            return imsBridge.release(lockName, SUBID_DEFAULT);
        }
        return true;
    }

    /**
     * Used for idle and user-recovery timers. alarmScheduler is created in initFramework, so
     * scheduling before ON_CREATE has run fails.
     */
    @Override
    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return alarmScheduler.scheduleTask(task, delay, unit);
    }

    /**
     * Reads a value from the settings store for the framework and converts some keys. The key used
     * for the lookup can differ from the key that selects the conversion.
     */
    @Override
    public Object getConfigValue(String enablerId, int key) {
        int mappedKey = key;
        // For the framework id, MSG_IMS_IDENTITY_KEY is read from MSG_IMS_PUSH_PROVISIONED. The
        // conversion below still matches on the original key, so that value comes back as a
        // string.
        if (BEAGLE_ENABLER_ID.equals(enablerId) && MSG_IMS_IDENTITY_KEY == key) {
            mappedKey = MSG_IMS_PUSH_PROVISIONED;
        }

        Object value = ConfigUtils.getConfig(this, enablerId, mappedKey);
        if (null == value) {
            Logger.w(LOG_NAME_SERVICE, "No value found in db," + "enablerId=" + "[" + enablerId + "],key=" + "[" + mappedKey + "]");
            return null;
        }
        // These casts expect the stored values for these keys to be strings. A missing value has
        // already returned null above.
        if (BEAGLE_ENABLER_ID.equals(enablerId)) {
            if (key == MSG_IMS_SETTINGS_KEY) {
                return ProfileRegistry.parseCode((String)value);
            }
            if (key == MSG_IMS_AUTHORIZATION_KEY) {
                return ImsSettingsAdapter.replaceVersionName(this, (String)value);
            }
            if (key == MSG_IMS_IDENTITY_KEY) {
                return value.toString();
            }
        } else if (FRAMEWORK_CORE_ENABLER_ID.equals(enablerId)) {
            switch (key) {
            case MSG_IMS_REGISTER_STATE_KEY:
                return FeatureMode.parseMode((String)value);
            // Keys 65541 and 65542 of the core enabler go through PrefValueParser. Any other key
            // is returned as stored.
            case 65541:
            case 65542:
                return PrefValueParser.parseValue((String)value);
            default:
                break;
            }
        }

        return value;
    }

    /**
     * Synchronized so it reads the value UserRecoveryEnabler writes from the scheduler thread.
     */
    private synchronized boolean isUserRecoveryEnabled() {
        return userRecoveryEnabled;
    }

    /**
     * Ready means the last status notice carries the type-1 icon, which is used for the starting
     * and error notices. Before any notice it returns false.
     */
    private boolean isReadyToTryRegister() {
        if (lastNotify == null) {
            Logger.d(LOG_NAME_SERVICE, "isReadyTryRegister:" + "lastNotify=null");
            return false;
        }
        Logger.d(LOG_NAME_SERVICE, "isReadyTryRegister:" + "lastNotify=" + lastNotify.getTicker());
        // Icons are compared by resource id from getNotificationIcon, so the test follows whatever
        // ids imsConfig returns.
        return lastNotify.getIcon() == getNotificationIcon(1);
    }

    /**
     * True only in push mode and inside a user-caused handleStart. The result is stored for
     * setIdle to use once.
     */
    private boolean updateUserStartFlag() {
        userStartAllowed = isPushServiceEnabled() && isUserActionStart();
        return userStartAllowed;
    }

    /**
     * Reads the thread-local flag; it is false on every thread except the handler thread during a
     * user start.
     */
    private boolean isUserActionStart() {
        return userActionImsStart.get().booleanValue();
    }

    /**
     * Notifies that idle time out timer is expired.
     *
     * @param timerId idle time out timer ID.
     */
    protected void onIdleTimerExpired(int timerId) {
        // Hook called from onIdleTimeout before the halt is queued. The default only logs.
        if (Logger.isDebugEnabled()) {
            Logger.d(LOG_NAME_SERVICE, "idle timeout timer is expired," + "timer=" + "[" + timerId + "]");
        }
    }

    /**
     * Profiles that are not isNcomFmc always allow recovery. Example: isNcomFmc with push on and
     * the VoIP enabler active but no dialogs gives false; with one dialog it gives true.
     */
    private boolean isRecoveryEnabled() {
        boolean pushOnOff = true;
        if (ProfileRegistry.isNcomFmc(framework.getInt(MSG_IMS_SETTINGS_KEY))) {
            if (Logger.isDebugEnabled()) {
                Logger.d(LOG_NAME_SERVICE, "isRecoveryEnabled," + "push=" + "[" + isPushServiceEnabled() + "]");
            }
            // with push, recovery stays off unless a VoIP dialog is active
            if (isPushServiceEnabled() && (!isVoipEnablerSupported() || !hasActiveDialogs())) {
                pushOnOff = false;
            }
        }
        return pushOnOff;
    }

    /**
     * Runs for TRY_REGISTERING after screen-on. It re-starts the service with the quick-start
     * intent only when the status shows the starting or error icon, the retry interval is not
     * negative, and no attempt is in its 5-second window.
     */
    private boolean tryRegister() {
        if (!isReadyToTryRegister()) {
            return false;
        }
        // A negative retry interval disables both this path and the user recovery timer in
        // startUserRecoveryTimer.
        if (settingsDb.getIntValue(BEAGLE_SETTINGS_ID, BEAGLE_RETRY_INTERVAL_KEY)<0){
            return false;
        }
        if (tryRegisterPending) {
            return false;
        }
        Logger.d(LOG_NAME_SERVICE, "Try Register");
        tryRegisterPending = true;
        imsConfig.startForegroundServiceCompat(this, imsConfig.getQuickStartIntent(this));
        // The debounce flag is cleared on the main looper, not the handler thread, 5 seconds after
        // the attempt.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tryRegisterPending = false;
            }
        }, 5*1000L);
        return true;
    }


    /**
     * Called from initFramework and at every startIms, so restartTimeMs always matches the latest
     * loaded settings before checkRestartTimeUpdate compares it.
     */
    private void loadSettings() throws FrameworkException {
        Logger.v(LOG_NAME_SERVICE, "loadSettings");
        restartTimeMs = settingsDb.getLongValue(BEAGLE_SETTINGS_ID, BEAGLE_RESTART_TIME_KEY);
        // The network monitor is created once and kept for the life of the service. Later calls
        // only reload settings through supervisor.
        if (networkMonitor == null) {
            networkMonitor = new NetworkMonitor(this, framework, networkCallback);
        }
        supervisor.loadSettings(networkMonitor);
    }

    /**
     * Stores 1 for connected or 2 for disconnected. Only isNcomFmcB profiles with index 5 or above
     * also get a broadcast, whose extra is true exactly when the value is 1.
     */
    private synchronized void notifyNetworkState(int stat) throws FrameworkException {
        framework.setInt(MSG_IMS_NETWORK_STATE_KEY, stat);
        int profile = framework.getInt(MSG_IMS_SETTINGS_KEY);
        if (ProfileRegistry.isNcomFmcB(profile)
                && ProfileRegistry.getIndex(profile) >= 5) {
            Intent intent = new Intent(IntentActions.connectionStateUpdatedAction);
            intent.putExtra(SETTINGS_BEAGLE_NETWORK_KEY, (stat == 1));
            getImsConfig().sendBroadcastCompat(this, intent);
        }
    }

    /**
     * Handles per-dialog notifications for multi-instance launchers, then tracks active dialogs
     * and drives the idle timer and the push-mode foreground state.
     */
    @Override
    public void onDialogState(DialogMessage notice) {
        Logger.v(LOG_NAME_SERVICE, "onDialogState: notice=[" + notice + "]");
        // In multi-instance mode, a dialog in any state other than 0 replaces the shown notice.
        // State 0 clears it and shows lastNotify again.
        if (imsConfig.isMultiInstance()) {
            if (notice.getState() != 0) {
                ServiceNotice ntf = imsConfig.createSession(this, notice);
                if (null != ntf) {
                    notifyDialogState(ntf);
                }
            } else {
                dialogNotify = null;
                notifyBeagleState(lastNotify);
            }
        }
        // State 0 ends a dialog, and states 1, 2 and 3 record one and cancel the idle timer.
        // Example: two dialogs, one ends, one id stays in the set, so no idle timer is armed.
        switch (notice.getState()) {
        case 0:
            removeActiveDialog(notice.getDialogId());
            // In isNcomFmc profiles the dialogs timer is 0 seconds, so the halt is queued as soon
            // as the last dialog ends (in push mode only).
            if (!hasActiveDialogs()) {
                scheduleIdleTimer(IDL_DIALOGS_TIMER);
            }
            // In push mode the end of a dialog also leaves the foreground state and clears the
            // push reason, removing the notification with it.
            if (isPushServiceEnabled()) {
                Logger.v(LOG_NAME_SERVICE, "stopForeground(onDialogState)");
                cancelForegroundNotification();
                setPushProcessReason(null);
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            }
            break;
        // Only states 1 and 2 run the push-dialog hook and clear the push reason; state 3 just
        // records the dialog.
        case 1:
        case 2:
            if (isPushServiceEnabled()) {
                cancelForegroundNotification();
                setPushProcessReason(null);
                onPushDialogStarted();
            }
            addActiveDialog(notice.getDialogId());
            stopIdleTimerSync();
            break;
        case 3:
            addActiveDialog(notice.getDialogId());
            stopIdleTimerSync();
            break;
        default:
            break;
        }
    }

    /**
     * Returns -1 before the framework exists or after onDestroy, which the state switches treat
     * like a stopped framework.
     */
    private int getFrameworkState() {
        int state = framework == null ? -1 : framework.getState();
        return state;
    }

    /**
     * Errors only produce a log line, using imsConfig's display text; the notification is not
     * changed here.
     */
    private void notifyBeagleError(ErrorInfo err) {
        String message = imsConfig.getDisplayName(err);
        if (null != message) {
            Logger.i(LOG_NAME_SERVICE, message);
        }
    }

    /**
     * Shows the down icon (type 3), for isNcomFmc profiles only.
     */
    protected void notifyNoRecovery() {
        if (ProfileRegistry.isNcomFmc(framework.getInt(MSG_IMS_SETTINGS_KEY))) {
            notifyBeagleState(new ServiceNotice(
                getNotificationIcon(3),
                getText(ResourceRegistry.stringIdsHolder.downTitleId()),
                getText(ResourceRegistry.stringIdsHolder.downTextId()),
                imsConfig.getDefaultIntent()));
        }
    }

    /**
     * Shows the ready icon for isNcomFmc profiles. It is used when a network change finds recovery
     * disabled and IMS is halted.
     */
    protected void notifyReadyState() {
        if (ProfileRegistry.isNcomFmc(framework.getInt(MSG_IMS_SETTINGS_KEY))) {
            notifyBeagleState(new ServiceNotice(
                getNotificationIcon(0),
                getText(ResourceRegistry.stringIdsHolder.readyTitleId()),
                getText(ResourceRegistry.stringIdsHolder.readyTextId()),
                imsConfig.getDefaultIntent()));
        }
    }

    /**
     * Hook called after every core-enabler error. The default only logs.
     */
    protected void onReceiveErrorHook(ErrorInfo err) {
        Logger.d(LOG_NAME_SERVICE, "onReceiveError");
    }

    /**
     * Records and posts a status notice. In multi-instance mode the dialog notice stays on screen,
     * but lastNotify still takes the new notice so it can be shown when the dialog ends.
     */
    public synchronized void notifyBeagleState(ServiceNotice notice) {
        if (null != framework && ProfileRegistry.isNcomFmc(framework.getInt(MSG_IMS_SETTINGS_KEY)) &&
            getNotificationIcon(1) == notice.getIcon() &&
            2 == framework.getInt(MSG_IMS_NETWORK_STATE_KEY) &&
            null != lastNotify && getNotificationIcon(3) == lastNotify.getIcon()) {

            Logger.d(LOG_NAME_SERVICE, "notifyBeagle: network has been disconnected, ignore offline notification");
            return;
        }

        Logger.d(LOG_NAME_SERVICE, "notifyBeagle: ticker=[" + notice.getTicker() + "]");
        // lastNotify is updated before any dialog substitution. isReadyToTryRegister and
        // onStartProcess read it as the current state.
        lastNotify = notice;
        // Change the notify for dialog if multi-instance
        if (imsConfig.isMultiInstance() && null != dialogNotify) {
            Logger.d(LOG_NAME_SERVICE, "notifyBeagle: Change the dialg notify. ticker="

                + "[" + dialogNotify.getTicker() + "]");
            // notice is replaced only for posting; lastNotify keeps the base notice.
            notice =  dialogNotify;
        }
        postNotification(getNotificationId(), buildNotification(notice));
    }

    /**
     * Does not change lastNotify, so the base state comes back when onDialogState receives state
     * 0.
     */
    private void notifyDialogState(ServiceNotice notice) {
        Logger.d(LOG_NAME_SERVICE, "notifyDialogState: ticker=[" + notice.getTicker() + "]");
        dialogNotify = notice;
        postNotification(getNotificationId(), buildNotification(notice));
    }
    /**
     * The same id is used for startForeground, so every status update replaces the foreground
     * notification's content.
     */
    protected int getNotificationId() {
        return 1;
    }
    /**
     * Exceptions are swallowed, including the NullPointerException raised when notificationManager
     * has been cleared in onDestroy.
     */
    protected void postNotification(int id, Notification notification) {
        try{
            notificationManager.notify(id, notification);
        } catch (Exception e) {
            Logger.d(LOG_NAME_SERVICE, "********* ignore exception");
        }
    }
    /**
     * Reused as the idle timeout in seconds by getIdleTimeoutSeconds.
     */
    private int getDefaultRetryTimer() {
        return settingsDb.getIntValue(FRAMEWORK_CORE_ENABLER_ID, MSG_IMS_DEFAULT_EXPIRES_KEY);
    }
    /**
     * Overridable label used only in log lines.
     */
    protected String getIdleTimerName(int timerId) {
        return "idle timeout timer";
    }

    /**
     * Local copy for the same reason as cancelNotifications.
     */
    protected void cancelNotification(int id) {
        NotificationManager notificationManager = this.notificationManager;
        if (null != notificationManager) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Marks the service finishing before stopSelf, so queued messages are dropped and onDestroy
     * shows the stopped toast instead of only setting the flag.
     */
    protected void finishService() {
        Logger.i(LOG_NAME_SERVICE, "finish");
        finishing = true;

        cancelNotifications();

        stopSelf();
    }

    /**
     * Builds the ongoing notification for a notice and wraps its intent for the content tap.
     */
    protected Notification buildNotification(ServiceNotice bn) {
        Intent notifyIntent = bn.getIntent();
        // A notice without an intent opens an ACTION_VIEW on an ims: URI.
        if (null == notifyIntent) {
           notifyIntent = new Intent(Intent.ACTION_VIEW);
           notifyIntent.setData(Uri.parse("ims:///beagle"));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent whose extras are replaced. FLAG_IMMUTABLE is required by newer Android
        // releases.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        Notification notification = NotificationHelper.createForegroundNotification(this, bn.getIcon(),
                    bn.getTicker(), getText(ResourceRegistry.stringIdsHolder.appTitleId()), bn.getText(), contentIntent);

        // The ongoing flag keeps the user from swiping the status notification away.
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * Entry point for start requests. It shows the disabled state when auto start is off, does
     * one-time startup on the first boot, and starts IMS on later boots.
     */
    protected void bootIms() {
        Logger.v(LOG_NAME_SERVICE, "bootIms");
        // With auto start off, the service only shows imsConfig's session state and starts
        // nothing; firstBoot stays true.
        if (!imsConfig.isAutoStart()) {
            Logger.i(LOG_NAME_SERVICE, "bootIms: service is disabled");
            // display disabled status on status bar
            notifyBeagleState(imsConfig.getSessionState());
            return;
        }
        Logger.v(LOG_NAME_SERVICE, "bootIms: service is enabled");

        // The first boot starts the bus manager, the session registry and the network monitor, and
        // clears firstBoot; startIms is not called on this path.
        if (firstBoot) {
            masterBusMgr.start();
            enablerRegistry.start();
            networkMonitor.start3();
            firstBoot = false;
        } else if (imsStartRequested) {
            // On later boots, a disconnected network (state 2) skips the start. Network handlers
            // start IMS again on connect while imsStartRequested is set.
            if (2 == framework.getInt(MSG_IMS_NETWORK_STATE_KEY)) {
                Logger.i(LOG_NAME_SERVICE, "skip starting ims, network is not available");
                return;
            }

            InetAddress addr = framework.getAddressFor(BEAGLE_ENABLER_ID, MSG_IMS_LOCAL_PORT_KEY);
            Logger.d(LOG_NAME_SERVICE, "bootIms: config local addr=" + "[" + addr + "]");

            // When no local address is configured, the network monitor's current address is
            // written in, and the state is set to connected before starting. Failures are logged
            // and the start still goes ahead.
            if (null == addr) {
                try {
                    InetAddress netAddr = AddressHelper.toInetAddress(networkMonitor.getAddress());
                    Logger.d(LOG_NAME_SERVICE, "bootIms: override local addr from brabeVik."
                        + " addr=" + "[" + netAddr + "]");
                    if (null != netAddr) {
                        framework.setAddressFor(BEAGLE_ENABLER_ID, MSG_IMS_LOCAL_PORT_KEY, netAddr);
                        notifyNetworkState(1);
                    }
                } catch (Exception e) {
                    Logger.e(LOG_NAME_SERVICE, "failed to setup local address", e);
                }
            }
            startIms();
        }
    }


    /**
     * Maps a status type to an icon id: 0 ready, 1 starting or error, 2 connecting or registering,
     * 3 down, as paired with the string ids used elsewhere. A negative id from imsConfig falls
     * back to the registry default, and unknown types give -1.
     */
    protected int getNotificationIcon(int iconType) {
        int icon;
        switch (iconType) {
        case 0:
            icon = imsConfig.getRetryInterval();
            if (icon < 0) {
                icon = ResourceRegistry.unusedIdsHolder.defaultIcon0();
            }
            break;
        case 1:
            icon = imsConfig.getPriority();
            if (icon < 0) {
                icon = ResourceRegistry.unusedIdsHolder.defaultIcon1();
            }
            break;
        case 2:
            icon = imsConfig.getMaxRetries();
            if (icon < 0) {
                icon = ResourceRegistry.unusedIdsHolder.defaultIcon2();
            }
            break;
        case 3:
            icon = imsConfig.getExtraFlags();
            if (icon < 0) {
                icon = ResourceRegistry.unusedIdsHolder.defaultIcon3();
            }
            break;
        default:
            icon = -1;
            break;
        }
        return icon;
    }

    /**
     * Applies the log level from settings. The change message itself is logged at a level chosen
     * so it still passes the stricter of the old and new levels.
     */
    protected void updateLogLevel() {
        if (null == settingsDb) {
            return;
        }
        int settingsLevel = LogLevels.parseLogLevel(settingsDb.getStringValue(BEAGLE_SETTINGS_ID, BEAGLE_LOG_LEVEL_KEY));
        int logLevel = Logger.getLevel();
        if (logLevel != settingsLevel) {
            // Example: current 10 and settings 3 gives a requested level of 10, which maps to 7
            // and is logged with fatal. The level then becomes 3.
            int requestedLevel = settingsLevel < logLevel ? logLevel : settingsLevel;
            // map to service level
            if (10 == requestedLevel) {
                requestedLevel = 7;
            }
            String message = "Log level is updated. [" + LogLevels.getLogLevelName(logLevel) + "]->["
            + LogLevels.getLogLevelName(settingsLevel) + "]";
            // Values outside the listed cases log nothing, but the level is still updated below.
            switch (requestedLevel) {
            case 0:
            case 2:
                Logger.v(LOG_NAME_SERVICE, message);
                break;
            case 3:
                Logger.d(LOG_NAME_SERVICE, message);
                break;
            case 4:
                Logger.i(LOG_NAME_SERVICE, message);
                break;
            case 5:
                Logger.w(LOG_NAME_SERVICE, message);
                break;
            case 6:
            case 7:
                Logger.fatal(LOG_NAME_SERVICE, message);
                break;
            default:
                break;
            }
            Logger.setLevel(settingsLevel);
        }
    }

    /**
     * Passes the last network state, which can still be null before the first network event, to
     * imsConfig together with the framework.
     */
    protected void applyNetworkConfig() {
        if (null != imsConfig && null != framework) {
            imsConfig.onStateChanged(networkState, framework);
        }
    }

    /**
     * Called from initFramework right after the core enabler is created and before the framework
     * bridge is installed.
     */
    protected void onStartHook(ImsFramework core) {}

    /**
     * Reacts to the wifi-lock setting changing in either direction; does nothing before settingsDb
     * exists or after destroy.
     */
    protected void refreshWifiLockState() {
        if (null == settingsDb) {
            return;
        }
        boolean lockWifi = settingsDb.getBoolean(FRAMEWORK_CORE_ENABLER_ID, BEAGLE_WIFI_LOCK_KEY);
        Logger.d(LOG_NAME_SERVICE, "refreshWifiLock WiFi Lock: " + lockWifi);
        if (lockWifi) {
            acquireWifiLock();
        } else {
            releaseWifiLock();
        }
    }

    /**
     * Detects a change of the restart-time setting and restarts the service, unless dialogs or the
     * VoIP enabler block it.
     */
    protected synchronized void checkRestartTimeUpdate() {
        if (null == settingsDb) {
            return;
        }
        long restartTime = settingsDb.getLongValue(BEAGLE_SETTINGS_ID, BEAGLE_RESTART_TIME_KEY);
        // Example: cached 0 and database 5000 differ, so the cache becomes 5000. If settings init
        // is done, fatalError is cleared and a restart is either done now or marked pending.
        if (restartTime != restartTimeMs) {
            Logger.v(LOG_NAME_SERVICE, "L_RESTART_TIME: updated. var=[" + restartTimeMs + "], db=[" + restartTime + "]");
            restartTimeMs = restartTime;
            if (supervisor.isInitDone()) {
                fatalError = false;
                // With dialogs active or the VoIP enabler running, only restartPending is set;
                // onVoipEnablerDisconnected carries out the restart later.
                if (!hasActiveDialogs() && !isVoipEnablerSupported()) {
                    restartForPushOnOff();
                } else {
                    Logger.i(LOG_NAME_SERVICE, "restart is blocked");
                    restartPending = true;
                }
            }
        }
    }

    /**
     * Called from onCreate. A service started with startForegroundService must call
     * startForeground soon after, so this runs before any work is queued.
     */
    protected void startForegroundNotice() {
        foregroundNotify = imsConfig.getSmsState();
        if (foregroundNotify == null){
            foregroundNotify = new ServiceNotice(getNotificationIcon(1)
                , getText(ResourceRegistry.stringIdsHolder.startingTitleId()),
                getText(ResourceRegistry.stringIdsHolder.startingTextId()), imsConfig.getDefaultIntent());
        }
        Logger.d(LOG_NAME_SERVICE,"startForeground(onCreate)," +
            "icon=[" + foregroundNotify.getIcon() + "]," +
            "ticker=[" + foregroundNotify.getTicker() + "]," +
            "text=[" + foregroundNotify.getText() + "]");
        // Uses the same id as the status notifications, so later notifyBeagleState calls update
        // this same notification.
        startForeground(getNotificationId(), buildNotification(foregroundNotify));
    }

    /**
     * Does only the setup that must happen at once. It creates the bus manager, the registry and
     * the framework, goes to the foreground, then starts the handler thread and queues ON_CREATE
     * for initFramework.
     */
    @Override
    public void onCreate() {
        Logger.setLevel(10);
        Logger.i(LOG_NAME_SERVICE, "onCreate");
        super.onCreate();
        settingsDb = new ImsSettingsHandler(this);
        // The launcher is taken from ObjectCache slot 1, so it must be stored there before the
        // service is created.
        imsConfig = (ImsServiceLauncher)ObjectCache.get(1);
        // setup busMgr
        masterBusMgr = new MasterBusMgr(this);
        masterBusMgr.getBusImpl().setStartPreIncomingListener(this);
        masterBusMgr.getBusImpl().setOnCancelListener(this);
        masterBusMgr.setConnectionListener(new SlaveBusListener());

        // The registry must exist before the framework, which receives it, and is then wired to
        // send its events to the framework.
        this.enablerRegistry = imsConfig.createConnector();
        framework = new ImsFramework(this, masterBusMgr.getBusImpl(), enablerRegistry);
        enablerRegistry.addListener(framework);

        // The INVITE counter is attached here and removed at the start of onDestroy.
        framework.addListener(inviteTransactionListener);


        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        powerManager = (PowerManager) getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        usageStatsManager = (UsageStatsManager) getApplicationContext()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Foreground is entered before the handler thread starts, so the deadline set by
        // startForegroundService does not depend on queued work.
        startForegroundNotice();

        // From here on sendMessage delivers; earlier calls are only logged.
        messageHandler = new ImsServiceHandlerThread(this, this, deferredEvents);
        sendMessage(ServiceEvent.ON_CREATE, SUBID_DEFAULT, SUBID_DEFAULT, null);
    }
    /**
     * Filters redelivered and push intents on the main thread, then forwards the intent to the
     * handler thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Redelivered intents are never null, so no null check is needed on this branch. Only the
        // start action with cause auto, user or recover, or with no cause, is let through.
        if ((flags & Service.START_FLAG_REDELIVERY) == Service.START_FLAG_REDELIVERY) {
            Logger.w(LOG_NAME_SERVICE, "Restart service: " + intent);
            if (!IntentActions.startServiceAction.equals(intent.getAction())) {
                Logger.w(LOG_NAME_SERVICE, "Ignore the restart intent. returns: " + Service.START_NOT_STICKY);
                return Service.START_NOT_STICKY;
            } else if (intent.hasExtra(CAUSE_KEY)) {
                String cause = intent.getStringExtra(CAUSE_KEY);
                Logger.w(LOG_NAME_SERVICE, "has cause: " + cause);
                // A redelivered start with any other cause is dropped, and the stored recovery
                // PendingIntent is forgotten without cancelling any alarm.
                if (!CAUSE_AUTO.equals(cause) && !CAUSE_USER.equals(cause) &&
                        !CAUSE_RECOVER.equals(cause)) {
                    Logger.w(LOG_NAME_SERVICE, "Ignore the restart intent. returns: " + Service.START_NOT_STICKY);
                    synchronized (this) {
                        recoveryAlarmIntent = null;
                    }
                    return Service.START_NOT_STICKY;
                }
            }
        } else {
            if (null != intent && IntentActions.startServiceAction.equals(intent.getAction())) {
                String cause = intent.getStringExtra(CAUSE_KEY);
                // In push mode, a push or user cause marks the push process and restarts its
                // timeout.
                if (isPushServiceEnabled()) {
                    boolean doPushForeground = CAUSE_PUSH.equals(cause) || CAUSE_USER.equals(cause);
                    Logger.v(LOG_NAME_SERVICE, "onStartCommand cause: " + cause +
                            " doPushForeground: " + doPushForeground);
                    if (doPushForeground) {
                        setPushProcessReason(cause);
                        String delay = SecureSettingsUtils.decrypt(getString(ResourceRegistry.stringIdsHolder
                                        .quickStartDelayId()));

                        // The timeout is the default-expires setting plus the delay from the
                        // decrypted resource, in seconds. Example: 60 and 30 give a post delay of
                        // 90 000 ms.
                        int forceQuickStartDelay = settingsDb.getIntValue(FRAMEWORK_CORE_ENABLER_ID, MSG_IMS_DEFAULT_EXPIRES_KEY)
                                + Integer.valueOf(delay).intValue();
                        // timer to end the push process state
                        mainHandler.removeCallbacks(pushTimeoutRunnable);
                        // Removing first makes repeated push starts extend the timeout instead of
                        // stacking runnables.
                        mainHandler.postDelayed(pushTimeoutRunnable, forceQuickStartDelay * 1000L);
                    }
                }
            }
        }
        if (null != intent) {
            sendMessage(ServiceEvent.ON_START_COMMAND, flags, startId, intent);
        }
        // Push mode returns START_NOT_STICKY, so the system does not recreate the service on its
        // own; other modes return START_STICKY.
        int retVal = isPushServiceEnabled() ? Service.START_NOT_STICKY : Service.START_STICKY;
        Logger.d(LOG_NAME_SERVICE, "onStartCommand flags: " + flags + " startId: "
                + startId + " returns: " + retVal);
        return retVal;
    }

    /**
     * Only logged; onUnbind returns false.
     */
    @Override
    public void onRebind(Intent intent) {
        Logger.i(LOG_NAME_SERVICE, "onRebind. action=" + "[" + intent.getAction() + "]");
    }

    /**
     * Unbinding a master-bus client removes that enabler's slave from the bus manager. Returning
     * false means onRebind is not called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.i(LOG_NAME_SERVICE, "onUnbind. action=" + "[" + intent.getAction() + "]");
        String action = intent.getAction();
        if (enabler.IntentActions.MASTER_BUS_ACTION.equals(action)) {
            String enablerId = intent.getStringExtra("enablerId");
            Logger.i(LOG_NAME_SERVICE, "onUnbind. action=" + "[" + action + "]"
                + ", enabler=" + "[" + enablerId + "]");
            MasterBusMgr masterBusMgr = this.masterBusMgr;
            if (null != masterBusMgr) {
                masterBusMgr.removeSlave(enablerId);
            }
        }
        return false;
    }

    /**
     * Queued by onBind for the master bus. After the first boot it keeps re-queueing itself until
     * a network event has set networkState.
     */
    protected void startFramework() {
        // While networkState stays null, this loops through the message queue, each pass handled
        // on the handler thread.
        if (!firstBoot && null == networkState) {
            // retry sending START_FRAMEWORK message until networkMonitor having network information.
            sendMessage(ServiceEvent.START_FRAMEWORK, SUBID_DEFAULT, SUBID_DEFAULT, null);
            Logger.w(LOG_NAME_SERVICE, "no network info. Re-SendMessage START_FRAMEWORK");
            return;
        }
        // After onDestroy framework is null, so a late START_FRAMEWORK does nothing.
        if (null == framework) {
            Logger.i(LOG_NAME_SERVICE, "no framework instance, using temporary master bus");
            return;
        }
        try {
            Logger.v(LOG_NAME_SERVICE, "start framework");
            applyCoreSettings();
            framework.startFramework();
        } catch (Exception e) {
            Logger.e(LOG_NAME_SERVICE, "failed to start framework", e);
        }
    }

    /**
     * Dispatches queued ServiceEvent messages on the handler thread; this is where the service
     * makes nearly all of its state changes.
     */
    @Override
    public void handleMessage(Message msg) {
        // Once finishing is set, every message is dropped and stopSelf is called again.
        if (isFinishing()) {
            Logger.i(LOG_NAME_SERVICE, "handleMessage: IMS service is finishing. Call stopSelf");
            stopSelf();
            return;
        }
        // msg.what must be a ServiceEvent ordinal, and an out-of-range value throws before the try
        // block. msg.obj must have the type each case casts to.
        ServiceEvent msgType = ServiceEvent.values()[msg.what];
        int flags = msg.arg1;

        try {
            switch (msgType) {
            case ON_CREATE:
                initFramework();
                break;
            case ON_START_COMMAND:
                onStartProcess((Intent)msg.obj, msg.arg1, msg.arg2);
                break;
            case START_FRAMEWORK:
                startFramework();
                break;
            case PENDING_REQUEST:
                handlePendingRequest((Intent)msg.obj);
                break;
            case TRY_REGISTERING:
                tryRegister();
                break;
            case ALARM:
                alarmScheduler.handleAlarm((Intent)msg.obj);
                break;
            case SETTINGS_CHANGED:
                onSettingsChanged((Boolean)msg.obj);
                break;
            case NET_CONNECTED:
                onNetworkConnected((NetworkState)msg.obj);
                break;
            case NET_DISCONNECTED:
                onNetworkDisconnected((NetworkState)msg.obj);
                break;
            case NET_RECONNECTED:
                NetworkStatePair pair = (NetworkStatePair)msg.obj;
                handleNetworkReconnected(pair.previousState, pair.currentState);
                break;
            case IMS_START:
                onStartRequest();
                break;
            case IMS_STOP:
                onStopRequest();
                break;
            case IMS_QUICK_STOP:
                onQuickStopRequest();
                break;
            case IMS_HALT:
                handleHaltRequest(flags);
                break;
            case IMS_RESTART:
                restartFramework();
                break;
            default:
                break;
            }
        } catch (Exception e) {
            // During shutdown exceptions are only logged. Otherwise they propagate to the handler
            // thread.
            if (isFinishing()) {
                Logger.e(LOG_NAME_SERVICE, "Failed to handleMessage on finish.", e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Passes the result code to the bus implementation's end-of-pre-incoming step; false when the
     * bus manager is gone.
     */
    @Override
    public boolean acceptStatus(int resultCode) {
        MasterBusMgr masterBusMgr = this.masterBusMgr;
        if (null != masterBusMgr) {
            return masterBusMgr.getBusImpl().onEndPreIncoming(resultCode);
        }
        return false;
    }

    /**
     * Marks the cancel for isActive. With push on and no VoIP enabler, it queues a halt flagged
     * STOP_REQ_TIMEOUT, which applyHaltRequest skips while a push call is active.
     */
    @Override
    public void onCancel() {
        cancelledByVoip = true;

        Logger.i(LOG_NAME_SERVICE, "isVoipEnablerConnected()=[" + isVoipEnablerSupported() + "], " +
            "isPushEnabled()=" + "[" + isPushServiceEnabled() + "]");
        if (!isVoipEnablerSupported()
                && isPushServiceEnabled()) {
            sendMessage(ServiceEvent.IMS_HALT, STOP_REQ_TIMEOUT, SUBID_DEFAULT, null);
        }
    }

    /**
     * Returns one of the three binders by action. A master-bus bind also queues START_FRAMEWORK so
     * the framework starts once a client attaches.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        Logger.i(LOG_NAME_SERVICE, "onBind. action=" + "[" + action + "]");

        if (IntentActions.beagleAction.equals(action)) {
            return controlBinder;
        } else if (IntentActions.userInterfaceAction.equals(action)) {
            return registerBinder;
        } else if (enabler.IntentActions.MASTER_BUS_ACTION.equals(action)) {
            Logger.i(LOG_NAME_SERVICE, "onBind. action=" + "[" + action + "]"
                + ", enabler=" + "[" + intent.getStringExtra("enablerId") + "]");
            if (null == masterBusMgr) {
                Logger.i(LOG_NAME_SERVICE, "no bus manager, service will be being being destroyed");
                return null;
            }

            // The message is queued before the binder is returned. The framework start runs later
            // on the handler thread.
            sendMessage(ServiceEvent.START_FRAMEWORK, SUBID_DEFAULT, SUBID_DEFAULT, null);
            return masterBusMgr.getBinder();
        }
        Logger.w(LOG_NAME_SERVICE, "onBind. unknown action=" + "[" + action + "]");
        return null;
    }

    public boolean canStartEnabler(String enablerId) {
        return true;
    }

    public ImsFramework getFramework() {
        return framework;
    }

    public String normalizeName(String aor) {
        return aor;
    }

    /**
     * securityMgr is created in initFramework; authentication before ON_CREATE has run fails.
     */
    @Override
    public AkaParams authenticate(byte[] challenge, byte[] token) {
        return securityMgr.authenticate(challenge, token);
    }

    @Override
    public AuthIdentity getAuthIdentity(String first, String second, String third, boolean flag) {
        return securityMgr.buildResponse(first, second, third, flag);
    }

    /**
     * Created in initFramework with the handler thread's looper, so onChange runs on that thread
     * and the message goes through the same queue.
     */
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Self changes are dropped, so the queued Boolean is always false.
            if (selfChange) {
                Logger.v(LOG_NAME_SERVICE, "ImsSettingsObserver.onChange: skip self changing notification.");
                return;
            }
            sendMessage(ServiceEvent.SETTINGS_CHANGED, SUBID_DEFAULT, SUBID_DEFAULT, selfChange);
        }
    }

    /**
     * Overridable pair used by onNetworkConnected. The default skips the hook, and when the hook
     * runs the default lets the start continue.
     */
    protected boolean shouldRunStartHook(ImsFramework core) {
        return false;
    }

    protected boolean shouldContinueStart(ImsFramework core) {
        return true;
    }

    /**
     * Probes the enabler over the bus; true only if the call returned without a bus exception.
     */
    protected boolean tryNotifyBus(String enablerId) {
        MasterBusMgr masterBusMgr = this.masterBusMgr;
        if (null != masterBusMgr && null != masterBusMgr.getBusImpl()) {
            try {
                this.masterBusMgr.getBusImpl().getEnablerState(enablerId);
                return true;
            } catch (BusRuntimeException | BusException e) {
            }
        }
        return false;
    }

    /**
     * check and stop a remote enabler Bus if dead.
     *
     * @param enablerId remote enabler id
     */
    protected void checkAndRemoveDeadBus(String enablerId) {
        // A local copy guards the null check against the field being cleared in onDestroy.
        MasterBusMgr masterBusMgr = this.masterBusMgr;
        if (null != masterBusMgr && null != masterBusMgr.getBusImpl()) {
            try {
                // Only BusException removes the slave; BusRuntimeException leaves it
                // registered.
                this.masterBusMgr.getBusImpl().getEnablerState(enablerId);
            } catch (BusRuntimeException b) {
            } catch (BusException e) {
                Logger.d(LOG_NAME_SERVICE, "checkAndRemoveDeadBusConnection removeSlaveBus");
                this.masterBusMgr.removeSlave(enablerId);
            }
        }
    }

    /**
     * Bus status 1 is logged as framework-core error -7.
     */
    @Override
    public void onBusStatus(BusStatus mStatus) {
        if (mStatus.getStatus() == 1) {
            notifyBeagleError(new ErrorInfo(FRAMEWORK_CORE_ENABLER_ID, -7));
        }
    }

    /**
     * Only a disconnect of the VoIP enabler changes state; connects are only logged.
     */
    private class SlaveBusListener implements MasterBusMgr.ConnectionListener {
            @Override
        public void onConnected(String enablerId) {
            if (Logger.isDebugEnabled()) {
                Logger.d(LOG_NAME_SERVICE, "onSlaveEnablerConnected," +
                    "enabler=" + "[" + enablerId + "]");
            }
        }

            @Override
        public void onDisconnected(String enablerId) {
            if (Logger.isDebugEnabled()) {
                Logger.d(LOG_NAME_SERVICE, "onSlaveEnablerDisconnected," +
                    "enabler=" + "[" + enablerId + "]");
            }

            if (getVoipEnablerName().equals(enablerId)) {
                onVoipEnablerDisconnected();
            }
        }
    }

    /**
     * Every network callback is queued, so network handling never runs at the same time as other
     * handler messages.
     */
    private class NetworkCallbackListener implements NetworkMonitor.ConnectivityListener {
        @Override
        public void onDisconnected(NetworkState state) {
            Logger.i(LOG_NAME_SERVICE, "onDisconnected; nstat=" + "[" + state + "]");
            sendMessage(ServiceEvent.NET_DISCONNECTED, SUBID_DEFAULT, SUBID_DEFAULT, state);
        }

        @Override
        public void onConnected(NetworkState state) {
            Logger.d(LOG_NAME_SERVICE, "onConnected; nstat=" + "[" + state + "]");
            sendMessage(ServiceEvent.NET_CONNECTED, SUBID_DEFAULT, SUBID_DEFAULT, state);
        }

        @Override
        public void onChanged(NetworkState prevState, NetworkState curState) {
            Logger.i(LOG_NAME_SERVICE, "onReconnected; pstat=" + "[" + prevState + "]"
                    + " => nstat=" + "[" + curState + "]");
            sendMessage(ServiceEvent.NET_RECONNECTED, SUBID_DEFAULT, SUBID_DEFAULT, new NetworkStatePair(prevState, curState));
        }
    }

    /**
     * Carries both states of a reconnect through msg.obj to handleNetworkReconnected.
     */
    protected class NetworkStatePair {
        NetworkState previousState;
        NetworkState currentState;

        public NetworkStatePair(NetworkState previousState, NetworkState currentState) {
            this.previousState = previousState;
            this.currentState = currentState;
        }
    }

    /**
     * Tears down in a fixed order: handler thread first so no more messages run, then observer,
     * bus, registry, monitor and framework, notification, receiver, alarms, locks and references.
     * The push on/off restart comes last.
     */
    @Override
    public void onDestroy () {
        Logger.i(LOG_NAME_SERVICE, "onDestroy");
        super.onDestroy();

        // framework is assumed non-null here, since onCreate created it.
        framework.removeListener(inviteTransactionListener);
        // A service already finishing shows the stopped toast. One destroyed by the system only
        // sets the flag, so a late handleMessage drops its work.
        if (isFinishing()) {
            showStoppedToast();
        } else {
            finishing = true;
        }

        // Stopping the handler thread early keeps queued messages from running against the parts
        // torn down below.
        if (null != messageHandler) {
            messageHandler.stop();
            messageHandler = null;
        }

        if (null != settingsDb && null != settingsObserver) {
            settingsDb.unregisterObserver(settingsObserver);
        }

        if (null != masterBusMgr) {
            masterBusMgr.stop();
        }

        if (null != enablerRegistry) {
            enablerRegistry.clear();
        }

        if (null != networkMonitor) {
            networkMonitor.stop();
        }

        // The framework is halted before it is destroyed.
        if (null != framework) {
            framework.haltFramework();
            framework.destroy();
        }

        Logger.v(LOG_NAME_SERVICE, "stopForeground(onDestroy)");
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        if (null != stateReceiver) {
            unregisterReceiver(stateReceiver);
        }

        // Cancels the PendingIntent itself, which also voids any alarm still holding it.
        if (null != recoveryAlarmIntent) {
            recoveryAlarmIntent.cancel();
        }

        // When a push on/off restart is pending, the notification is kept for the next instance to
        // update.
        if (null == pushOnOffRestartIntent) {
            cancelNotifications();
        }

        // With the enabler active, all framework-requested wake locks are dropped and the
        // scheduler is shut down; otherwise only the service's own lock is released.
        if (isEnablerActive()) {
            if (null != imsBridge) {
                imsBridge.releaseAll();
            }

            if (null != alarmScheduler) {
                alarmScheduler.shutdown();
            }
        } else {
            if (null != imsBridge) {
                imsBridge.release(WAKE_LOCK_TAG, SUBID_DEFAULT);
            }
        }

        releaseWifiLock();

        if (null != supervisor) {
            supervisor.release();
        }

        // Detaches the core enabler's listener and the framework callback so nothing calls back
        // into this destroyed service.
        if (null != framework) {
            SipRegistrationEnabler coreEnabler = (SipRegistrationEnabler)framework.getEnabler(FRAMEWORK_CORE_ENABLER_ID);
            if (null != coreEnabler) {
                coreEnabler.setHandler(null);
            }
            framework.setCallback(null);
        }

        // Clearing these fields makes later callbacks take their null branches: postNotification
        // swallows the failure, isPushServiceEnabled returns false, and sendMessage only logs.
        networkMonitor = null;
        notificationManager = null;
        masterBusMgr = null;
        enablerRegistry = null;

        settingsDb = null;
        settingsObserver = null;
        securityMgr = null;
        recoveryAlarmIntent = null;
        alarmManager = null;
        wifiLock = null;
        lastNotify = null;
        stateReceiver = null;

        framework = null;
        mainHandler = null;

        Logger.i(LOG_NAME_SERVICE, "onDestroy end");
        // Runs last so the next instance starts only after this one has released everything.
        sendPushOnOffRestart();
    }

    /**
     * Written through setVoipConnected and reported by registerBinder.isInteractive.
     */
    protected boolean isVoipConnected() {
        return voipConnected;
    }

    private boolean isVoipConnectedNow() {
        return voipConnected;
    }

    /**
     * Only stores the flag; nothing in this service changes behaviour on it.
     */
    protected void setVoipConnected(boolean voipConnected) {
        this.voipConnected = voipConnected;
    }

    /**
     * updates network information, and trigger recovery if successfully re-connected
     *
     * @param prevState (previous) network state
     * @param curState (current) network state
     */
    protected void handleNetworkReconnected(NetworkState prevState,
            NetworkState curState) {
        // Records the new state first so applyNetworkConfig and startFramework see it.
        Logger.i(LOG_NAME_SERVICE, "onReconnected; pstat=" + "[" + prevState + "]"
            + " => nstat=" + "[" + curState + "]");
        networkState = curState;
        boolean changed;

        // The new local address is compared with the string stored under
        // MSG_IMS_AUTHORIZATION_KEY. Any difference counts as a change, even if storing the new
        // address then fails.
        if (!curState.getLocalAddress().equals(framework.getString(MSG_IMS_AUTHORIZATION_KEY))) {
            Logger.i(LOG_NAME_SERVICE, "onReconnected; IP address has been updated");
            try {
                InetAddress addr = AddressHelper.toInetAddress(curState.getLocalAddress());
                Logger.i(LOG_NAME_SERVICE, "local addr=" + "[" + addr + "]");
                updateLocalAddress(addr);
            } catch (UnknownHostException | FrameworkException e) {
                Logger.e(LOG_NAME_SERVICE, "onReconnected; failed to update local address", e);
            }
            // changed is true whenever the address differed, whether or not the update succeeded.
            changed = true;
        } else {
            changed = false;
        }


        // With recovery disabled, a reconnect shows ready and halts IMS instead of restarting it.
        if (!isRecoveryEnabled()) {
            if (Logger.isDebugEnabled()) {
                Logger.d(LOG_NAME_SERVICE, "onReconnected; skip recovery, "
                        + "recovery disabled");
            }
            notifyReadyState();
            haltIms();
            return;
        }

        // States 1, 2, 6 and 7 always refresh, state 3 refreshes only after an address change, and
        // any other state starts IMS only after an address change. Example: state 0 with an
        // unchanged address does nothing.
        if (imsStartRequested) {
            int state = getFrameworkState();
            switch (state) {
            case 1:
            case 2:
            case 6:
            case 7:
                refreshIms();
                break;
            // State 3 keeps running across a reconnect unless the address changed.
            case 3:
                if (changed) {
                    refreshIms();
                }
                break;
            // Other states, including -1 without a framework, start only after an address change.
            default:
                if (changed) {
                    startIms();
                }
                break;
            }
        } else {
            Logger.i(LOG_NAME_SERVICE, "onReconnected; skip to start IMS");
        }
    }

    /**
     * Builds a RecoveryTimer from an error. Transport and generic errors get Timer-X, SIP
     * responses may get Timer-W from Retry-After, and everything else gets no recovery.
     */
    protected RecoveryTimer computeRecoveryTimer(ErrorInfo err, boolean isTimerW) {
        long defaultDelay = framework.getIntFor(FRAMEWORK_CORE_ENABLER_ID, MSG_IMS_RETRY_DELAY_KEY);
        // A negative retry-delay setting falls back to 30 × 60 = 1800 seconds.
        if (defaultDelay < 0) {
            defaultDelay = 30 * 60; // 30 min
        }
        int errorCode;

        // A missing error is treated like the generic error -99 and so gets Timer-X.
        if (null == err) {
            errorCode = -99;
        } else {
            errorCode = err.getType();
        }

        // These error types always take the Timer-X path with the default delay.
        switch (errorCode) {
        case -99:
        case -8:
        case -7:
        case -5:
        case -4:
        case -3:
        case -2:
            return new RecoveryTimer(MSG_RECOVERY_TYPE_TIMER_X,
                    computeRecoveryDelay(MSG_RECOVERY_TYPE_TIMER_X, errorCode, defaultDelay));

        // Type -1 carries a SIP response; err is non-null here because null was mapped to -99.
        case -1:
            SipRegistrationEnabler coreEnabler = (SipRegistrationEnabler)framework.getEnabler(FRAMEWORK_CORE_ENABLER_ID);
            SipResponse resp = err.getResource();
            int statusCode = resp.getStatusCode();

            // Timer-W needs all of: isTimerW, a Retry-After header (id 65605), a status code the
            // resolver rejects, and a positive delta. Example: Retry-After 120 on a rejected code
            // gives computeExpiry(120).
            if (isTimerW) {
                RetryAfterHeader hdr = (RetryAfterHeader)resp.getFirstHeader(65605);
                // Every caller in this service passes true for isTimerW.
                if (null != hdr && coreEnabler.getResolver().isRejectCode(statusCode)) {
                    long retryDelay = hdr.getDeltaSeconds();
                    if (retryDelay > 0) {
                        Logger.d(LOG_NAME_SERVICE, "use recovery timer=" + "[" + retryDelay + "]"
                                + "(sec) of retry-after");
                        return new RecoveryTimer(MSG_RECOVERY_TYPE_TIMER_W,
                                computeRecoveryDelay(MSG_RECOVERY_TYPE_TIMER_W, errorCode, retryDelay));
                    }
                }
            }

            // Status codes the resolver will not retry become mode 0 with delay -1. type-3 notices
            // treat that as fatal, and type-2 notices give up without setting fatalError.
            if (!coreEnabler.getResolver().isRetryAllowed(statusCode)) {
                Logger.d(LOG_NAME_SERVICE, "use recovery timer=" + "[-1]"
                        + " for fatal error. code=" + "[" + statusCode + "]");
                return new RecoveryTimer(0, -1L);
            }
            return new RecoveryTimer(MSG_RECOVERY_TYPE_TIMER_X,
                    computeRecoveryDelay(MSG_RECOVERY_TYPE_TIMER_X, errorCode, defaultDelay));

        default:
            break;
        }

        // Any other error type gets no recovery.
        Logger.d(LOG_NAME_SERVICE, "use recovery timer=" + "[-1]" + " for fatal error");
        return new RecoveryTimer(0, -1L);
    }

    /**
     * Halts IMS, then sets one RTC wake-up alarm that restarts the service with cause recover.
     */
    private synchronized void scheduleRecoveryAlarm(int recoveryType, long delay) {
        // haltIms already calls cancelRecoveryAlarm, so the check below usually finds no pending
        // alarm.
        haltIms();
        if (null != recoveryAlarmIntent) {
            Logger.w(LOG_NAME_SERVICE, "stop old recovery alarm");
            cancelRecoveryAlarm();
        }
        // With recovery disabled only Timer-W is scheduled; Timer-X is dropped.
        if (!isRecoveryEnabled() && recoveryType != MSG_RECOVERY_TYPE_TIMER_W) {
            if (Logger.isDebugEnabled()) {
                Logger.d(LOG_NAME_SERVICE, "skip recovery,recovery disabled");
            }
            return;
        }

        // Request code 0 with the same start intent means a new alarm replaces any earlier one
        // with the same intent.
        Intent intent = imsConfig.getStartIntent(this);
        intent.putExtra(CAUSE_KEY, CAUSE_RECOVER);
        // The cause extra lets onStartCommand accept this intent even when redelivered.
        recoveryAlarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // avoid zero delay
        alarmSetter.setAlarm(AlarmManager.RTC_WAKEUP, 100L + delay, recoveryAlarmIntent);
        Logger.i(LOG_NAME_SERVICE, "started recovery alarm." +
            " duration=" + "[" + (delay - System.currentTimeMillis()) + "]");
    }
    /**
     * Turns an error type and a base delay into the resolver's alarm time.
     */
    private long computeRecoveryDelay(int mode, int errorCode, long defaultDelay) {
        int errorCodeForReg = -1;
        // Type -1 is passed unchanged; -2, -8 and -3 become -3; every other type becomes -100.
        // Example: -4 gives -100 and -8 gives -3.
        if (-1 != errorCode) {
            errorCodeForReg = (-2 != errorCode && -8 != errorCode && -3 != errorCode) ? -100 : -3;
        }
        SipRegistrationEnabler coreEnabler = (SipRegistrationEnabler)framework.getEnabler(FRAMEWORK_CORE_ENABLER_ID);

        // Timer-X uses scheduleRetry with the mapped code. Timer-W uses computeExpiry with the
        // given delay, which for Timer-W is the Retry-After seconds.
        if (mode != MSG_RECOVERY_TYPE_TIMER_W) {
            return coreEnabler.getResolver().scheduleRetry(errorCodeForReg, defaultDelay);
        }
        return coreEnabler.getResolver().computeExpiry(defaultDelay);
    }

    /**
     * Reported under the service monitor; see recoveryAlarmIntent.
     */
    private synchronized boolean hasRecoveryAlarm() {
        return null != recoveryAlarmIntent;
    }

    /**
     * Clears the field after cancelling, so hasRecoveryAlarm reports no alarm from then on.
     */
    private synchronized void cancelRecoveryAlarm() {
        if (null != recoveryAlarmIntent) {
            Logger.i(LOG_NAME_SERVICE, "stop recovery alarm");
            // AlarmManager matches the alarm by an equal PendingIntent.
            alarmManager.cancel(recoveryAlarmIntent);
            recoveryAlarmIntent = null;
        } else {
            Logger.d(LOG_NAME_SERVICE, "skip to stop recovery alarm");
        }
    }

    /**
     * Throttles user-started recovery; returns whether this attempt may go ahead.
     */
    private synchronized boolean startUserRecoveryTimer() {
        // isNcomFmc profiles in push mode are never throttled.
        if (ProfileRegistry.isNcomFmc(framework.getInt(MSG_IMS_SETTINGS_KEY)) && isPushServiceEnabled()) {
            return true;
        }
        // On an allowed attempt, any earlier re-enable task is cancelled and user recovery is
        // switched off until the new task runs.
        if (userRecoveryEnabled) {
            Future<?> future = userRecoveryTimer;
            if (future != null) {
                future.cancel(true);
            }
            userRecoveryEnabled = false;
            // The retry interval is in seconds. Example: 30 means a second user start within 30 s
            // is refused by isRecoveryAllowed.
            int timeout = settingsDb.getIntValue(BEAGLE_SETTINGS_ID, BEAGLE_RETRY_INTERVAL_KEY);
            // A negative interval refuses this attempt and leaves user recovery switched off,
            // because no task is scheduled to switch it back on.
            if (timeout >= 0) {
                Logger.d(LOG_NAME_SERVICE, "starting timer to revoke user recovery,time=[" + timeout + "]");
                userRecoveryTimer = schedule(new UserRecoveryEnabler(), timeout, TimeUnit.SECONDS);
                return true;
            }
            return false;
        }
        Logger.d(LOG_NAME_SERVICE, "user recovery has been revoked");
        return false;
    }

    /**
     * Restarts the service after a restart-time change, either by finishing it and relaunching
     * from onDestroy or by sending the launcher's restart intent.
     */
    private void restartForPushOnOff() {
        Logger.i(LOG_NAME_SERVICE, "restart is required");
        showRestartToast();
        // In push on/off mode, the auto-start intent is stored statically and the service
        // finishes. onDestroy then launches the next instance, and the stopped toast is
        // suppressed.
        if (isPushOnOffRestarting()) {
            setPushOnOffRestarting(false);
            Logger.i(LOG_NAME_SERVICE, "push On/Off restarting: first stopSelf, then start service. : " + isVoipEnablerSupported());
            pushOnOffRestartIntent = imsConfig.getAutoStartIntent(this);
            setToastOnRestart(false);
            finishService();
            return;
        }
        // Otherwise the restart intent is delivered through onStartCommand to this same instance.
        imsConfig.startForegroundServiceCompat(this, imsConfig.getRestartIntent(this));
    }

    /**
     * The API check is required because canScheduleExactAlarms exists only from Android S.
     */
    private void logAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Logger.i(LOG_NAME_SERVICE, "canScheduleExactAlarms: " + alarmManager.canScheduleExactAlarms());
        }
    }

    private void logDeviceIdle() {
            Logger.i(LOG_NAME_SERVICE, "isDeviceIdle: " + powerManager.isDeviceIdleMode());
    }

    /**
     * getAppStandbyBucket exists only from Android P, hence the check.
     */
    private void logAppStandbyBucket() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Logger.i(LOG_NAME_SERVICE, "appStandByBucket: " + usageStatsManager.getAppStandbyBucket());
        }
    }

    /**
     * A push call is active when push is enabled and either a dialog is recorded or a push reason
     * is set.
     */
    protected boolean isPushCallActive() {
        if (!isPushServiceEnabled()) {
            return false;
        }
        if (hasActiveDialogs()) {
            return true;
        }
        return hasPushReason();
    }

    /**
     * Stops everything the running state holds: own wake lock, wifi lock, recovery alarm and idle
     * timer, then the framework. It leaves imsStartRequested to the caller.
     */
    protected void haltIms() {
        Logger.i(LOG_NAME_SERVICE, "haltIms");

        // Only the service's own lock is released here; with the enabler active, framework locks
        // are released through releaseWakeLock.
        if (!isEnablerActive()) {
            imsBridge.release(WAKE_LOCK_TAG, SUBID_DEFAULT);
        }

        releaseWifiLock();

        cancelRecoveryAlarm();
        setIdle(false);

        // Guarded because haltIms can run after the framework has been cleared.
        if (null != framework) {
            framework.haltFramework();
        }
    }

    /**
     * Halts unless the request was automatic (flags == STOP_REQ_TIMEOUT, from onCancel or an idle
     * timeout) and a push call is active.
     */
    protected void applyHaltRequest(int flags) {
        if (STOP_REQ_TIMEOUT == flags && isPushCallActive()) {
            Logger.i(LOG_NAME_SERVICE, "skip haltIms: isOnPushCall");
            return;
        }
        haltIms();
    }

    /**
     * imsStartRequested is cleared even when the halt itself is skipped, so later network events
     * will not start IMS again.
     */
    protected void handleHaltRequest(int flags) {
        imsStartRequested = false;
        applyHaltRequest(flags);
    }

    /**
     * Before onCreate has built the handler thread, or after onDestroy, messages are dropped with
     * a log line.
     */
    protected void sendMessage(ServiceEvent msgType, int arg1, int arg2, Object obj) {
        if (messageHandler != null) {
            messageHandler.sendMessage(msgType, arg1, arg2, obj);
        } else {
            Logger.d(LOG_NAME_SERVICE, "sendMessage: handlerThread is null");
        }
    }

    /**
     * Marks that IMS should run, then starts it.
     */
    protected void onStartRequest() {
        imsStartRequested = true;
        startIms();
    }

    /**
     * Idle timers exist only in push mode; without push every request is ignored.
     */
    public void scheduleIdleTimer(int idleTimerType) {
        // isPushReady is overridable, so a subclass can allow idle timers without push.
        if (!isPushReady()) {
            // ignore request
            return;
        }
        startIdleTimer(getIdleTimeoutSeconds(idleTimerType), idleTimerType);
    }

    /**
     * Builds a new runnable for each timer so each scheduled task has its own instance.
     */
    private Runnable getIdleTimeoutRunnable() {
        return new Runnable() {
             @Override
             public void run() {
                 onIdleTimeout();
             }
         };
    }

    /**
     * Clears the start request before stopping, so a reconnect while stopping does not start IMS.
     */
    protected void onStopRequest() {
        imsStartRequested = false;
        stopIms();
    }

    /**
     * Clears the start request before the quick stop.
     */
    protected void onQuickStopRequest() {
        imsStartRequested = false;
        quickStopIms();
    }

    /**
     * The flag is false during the halt and true again for the start, so the halt and start run as
     * one restart.
     */
    protected void restartFramework() {
        imsStartRequested = false;
        haltIms();
        imsStartRequested = true;
        startIms();
    }

    /**
     * Runs on the handler thread for ON_CREATE and finishes the setup onCreate deferred. Later
     * messages use what it creates without null checks.
     */
    public void initFramework() {
        Logger.d(LOG_NAME_SERVICE, "onCreateProcess: start");
        firstBoot = true;
        // Install core enabler
        SipRegistrationEnabler coreEnabler = SipRegistrationEnabler.create(framework);
        // The hook sees the framework with the core enabler already created.
        onStartHook(framework);
        // Install framework bridge
        if (networkingAllowed()) {
            FrameworkBridge.install(framework);
        }
        // The bus manager gets the framework's callback before any slave connects.
        masterBusMgr.setEnablerManager(framework.getCallback());

        // securityMgr must exist before supervisor, which receives it.
        securityMgr = new AkaAuthenticator();
        supervisor = new ImsSettingsAdapter(framework, securityMgr, this);
        supervisor.initSettings();

        // Reports whether this instance was started by a push on/off restart; the static intent is
        // cleared at the end of this method.
        setPushWakeRestarting(null != pushOnOffRestartIntent);
        try {
            loadSettings();
        } catch (FrameworkException e) {
            Logger.e(LOG_NAME_SERVICE, "illegal config", e);
        }

        // register settings observer
        settingsObserver = new SettingsObserver(new Handler(Looper.myLooper()));
        // Settings changes are observed only after the first load, so loadSettings cannot trigger
        // SETTINGS_CHANGED here.
        settingsDb.registerObserver(settingsObserver);

        // Set listener
        coreEnabler.setHandler(new CoreEnablerListener());

        // With no outbound URI configured and a profile other than isNcomFmcB, the initial notice
        // becomes imsConfig's call-state notice for error -7, if it supplies one.
        if (null == framework.getAddressFor(BEAGLE_ENABLER_ID, MSG_IMS_OUTBOUND_URI_KEY)
                && !ProfileRegistry.isNcomFmcB(framework.getInt(MSG_IMS_SETTINGS_KEY))) {
            ServiceNotice launchCfg = imsConfig.getCallState(new ErrorInfo(FRAMEWORK_CORE_ENABLER_ID, -7));
            if (null != launchCfg) {
               foregroundNotify = launchCfg;
            }
        }
        notifyBeagleState(foregroundNotify);

        // store enabler info
        SessionConfig[] serviceTypes = imsConfig.getServiceTypes();
        // For each configured service type, removeSession is called on the framework config. An
        // IOException is logged and skips the remaining types.
        if (null != serviceTypes && serviceTypes.length > 0) {
            SessionManager2 configManager = framework.getConfig();
            try{
                for (int i = 0; i < serviceTypes.length; i++) {
                    configManager.removeSession(serviceTypes[i]);
                }
            } catch (IOException e) {
                Logger.debugError(LOG_NAME_SERVICE, "Failed to store enabler info", e);
            }
        }
        String alarmAction = IntentActions.alarmAction;
        // alarmScheduler, alarmSetter, imsBridge and wifiLock are first created here. Timers,
        // recovery alarms and wake locks do not work until this step has run.
        this.alarmScheduler = AlarmScheduler.create(1, alarmAction, this);
        alarmSetter = NetworkUtil.createAlarmSetter(alarmManager);

        imsBridge = WakeLockManager.getInstance(this);
        wifiLock = DeviceEnvironment.createWifiLock(this, "ImsServiceWifiLock");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(alarmAction);
        intentFilter.addAction(IntentActions.pendingRequestAction);
        intentFilter.addAction(IntentActions.requestUpdateRegisteringAction);
        // Screen and device-idle actions are registered only for isNcomFmc profiles, so the
        // screen-on branch in stateReceiver only runs there.
        if (ProfileRegistry.isNcomFmc(framework.getInt(MSG_IMS_SETTINGS_KEY))) {
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        }

        // Subclasses add their actions before the receiver is registered.
        registerExtraActions(intentFilter);

        registerReceiver(stateReceiver, intentFilter);

        // Announces registering false at start-up; onFrameworkNotice changes it later.
        Logger.i(LOG_NAME_SERVICE, "sending broadcast. registering=[false]");
        Intent intent = new Intent(IntentActions.updateRegisteringAction);
        intent.putExtra(SETTINGS_BEAGLE_REGISTERING_KEY, false);
        getImsConfig().sendBroadcastCompat(this, intent);

        // The next instance created without a push on/off restart will see null.
        pushOnOffRestartIntent = null;
        Logger.d(LOG_NAME_SERVICE, "onCreateProcess: end");
    }

    /**
     * Filters start intents a second time on the handler thread, then passes them to handleStart.
     */
    public int onStartProcess(Intent intent, int flags, int startId) {
        try {
            Logger.d(LOG_NAME_SERVICE, "onStartProcess: start");
            String action = intent.getAction();
            Logger.i(LOG_NAME_SERVICE, "onStartProcess: action=" + "[" + action + "]"
                + ", flags=" + "[" + flags + "]"
                + ", startId=" + "[" + startId + "]");
            if (IntentActions.startServiceAction.equals(action)) {
                String cause = intent.getStringExtra(CAUSE_KEY);
                // Redelivery arrives in flags, which onStartCommand passes through as arg1.
                boolean redelivered = (flags & Service.START_FLAG_REDELIVERY) == Service.START_FLAG_REDELIVERY;
                // Push mode ignores every redelivered start.
                if (redelivered && isPushServiceEnabled()) {
                    if (Logger.isDebugEnabled()) {
                        Logger.d(LOG_NAME_SERVICE, "ignore redelivered ACTION_IMS_START intent,"
                            + "cause=" + "[" + cause + "]");
                    }
                    return Service.START_STICKY;
                }
                // After the first boot, a redelivered start is ignored. A start with any cause
                // other than user or push is ignored while the connecting icon (type 2) is
                // showing.
                if (!firstBoot) {
                    if (redelivered) {
                        Logger.d(LOG_NAME_SERVICE, "ignore the restart ACTION_IMS_START intent");
                        return Service.START_STICKY;
                    } else if (!CAUSE_USER.equals(cause) && !CAUSE_PUSH.equals(cause)) {
                        // Example: cause auto while connecting is ignored, while cause user in the
                        // same state goes on to handleStart.
                        if (null != lastNotify && lastNotify.getIcon() == getNotificationIcon(2)) {
                            Logger.d(LOG_NAME_SERVICE, "ignore the ACTION_IMS_START intent on connecting");
                            return Service.START_STICKY;
                        }
                    }
                }
            }
            // The return values are not used by handleMessage; the actual result of onStartCommand
            // was already returned on the main thread.
            handleStart(intent);
            return Service.START_STICKY;
        } finally {
            Logger.d(LOG_NAME_SERVICE, "onStartProcess: end");
        }
    }

    /**
     * Dispatches a service intent by action to boot, stop, halt, quick stop, quick down, restart
     * or quick start.
     */
    protected void handleStart(Intent intent) {
        String action = intent.getAction();
        Logger.d(LOG_NAME_SERVICE, "handleStart: action=[" + action + "]");

        if (IntentActions.initServiceAction.equals(action)) {
            Logger.i(LOG_NAME_SERVICE, "handleStart: init service");
        } else if (IntentActions.startServiceAction.equals(action)) {
            String cause = intent.getStringExtra(CAUSE_KEY);
            Logger.i(LOG_NAME_SERVICE, "handleStart: start service. cause=" + "[" + cause + "]");

            // In push mode an auto start after the first boot does nothing, and boot_only never
            // does anything after the first boot.
            if (CAUSE_AUTO.equals(cause)) {
                if (isPushServiceEnabled() && !firstBoot) {
                    Logger.d(LOG_NAME_SERVICE, "handleStart: ims service has already been booted");
                    return;
                }
            } else if (CAUSE_BOOT_ONLY.equals(cause)) {
                if (!firstBoot) {
                    Logger.d(LOG_NAME_SERVICE, "handleStart: ims service has already been booted");
                    return;
                }
            } else if (CAUSE_PUSH.equals(cause)) {
                // A push start goes its own way and skips the registering broadcast and the user
                // flag.
                onPushRequest();
                return;
            }
            // Any other cause, including none, marks IMS as wanted.
            imsStartRequested = true;

            // Re-sends the current registering value to listeners at every start request.
            Logger.i(LOG_NAME_SERVICE, "sending broadcast. " + "registering=" + "[" + registering + "]");
            Intent intent2 = new Intent(IntentActions.updateRegisteringAction);
            intent2.putExtra(SETTINGS_BEAGLE_REGISTERING_KEY, registering);
            getImsConfig().sendBroadcastCompat(this, intent2);

            // The user flag is set only for the length of bootIms on this thread; finally clears
            // it even if bootIms throws.
            try {
                setUserActionStart(CAUSE_USER.equals(cause));
                bootIms();
            } finally {
                setUserActionStart(false);
            }
        } else if (IntentActions.stopServiceAction.equals(action)) {
            Logger.i(LOG_NAME_SERVICE, "handleStart: stop service");
            // A stop clears the start request before stopIms. For active states, stopIms does not
            // finish the service.
            imsStartRequested = false;
            stopIms();
        } else if (IntentActions.shutdownServiceAction.equals(action)) {
            Logger.i(LOG_NAME_SERVICE, "handleStart: shutdown service");
            // Shutdown halts and finishes at once, without waiting for a stopped notice.
            imsStartRequested = false;
            haltIms();

            finishService();
        } else if (IntentActions.quickStopServiceAction.equals(action)) {
            Logger.i(LOG_NAME_SERVICE, "handleStart: stop service in quick mode");
            imsStartRequested = false;
            quickStopIms();
        } else if (IntentActions.quickDownServiceAction.equals(action)) {
            // Quick down stops IMS gracefully and finishes the service when the stopped notice
            // arrives, through quitOnStopped.
            Logger.i(LOG_NAME_SERVICE, "handleStart: quick stop then shutdown the service");
            imsStartRequested = false;
            try {
                // A positive delay extra blocks the handler thread for that many milliseconds
                // before the stop, delaying every queued message.
                long delay = intent.getLongExtra(RESTART_DELAY_KEY, -1L);
                if (delay > 0) {
                    Logger.i(LOG_NAME_SERVICE, "handleStart: quick stop delay=" + "[" + delay + "]");
                    Thread.sleep(delay);
                }
                // Writes the restart-time and restart-delay config entries for the framework
                // before stopping.
                framework.setIntFor(BEAGLE_ENABLER_ID, MSG_IMS_RESTART_TIME_KEY, NO_RESTART_DELAY);
                framework.setIntFor(BEAGLE_ENABLER_ID, MSG_IMS_RESTART_DELAY_KEY, 3000);

                // Must be set before stopIms so the type 1 or 2 notice that follows finishes the
                // service.
                quitOnStopped = true;
                stopIms();
            } catch (Exception e) {
                // Any failure falls back to an immediate halt and finish.
                Logger.e(LOG_NAME_SERVICE, "handleStart: failed to stop ImsService. halt and down", e);
                haltIms();
                finishService();
            }
        } else if (IntentActions.restartServiceAction.equals(action)) {
            Logger.i(LOG_NAME_SERVICE, "handleStart: restart service");

            // A restart always halts. It boots again only when recovery is enabled, otherwise it
            // stays halted with imsStartRequested false.
            imsStartRequested = false;
            haltIms();
            if (!isRecoveryEnabled()) {
                if (Logger.isDebugEnabled()) {
                    Logger.d(LOG_NAME_SERVICE, "handleStart: skip restarting service, "
                            + "recovery disabled");
                }
                return;
            }
            imsStartRequested = true;
            bootIms();
        } else if (IntentActions.quickStartServiceAction.equals(action)) {
            // The quick start is refused if onImsQuickStart's recovery checks fail.
            Logger.i(LOG_NAME_SERVICE, "handleStart: quick start service");
            onImsQuickStart();
        } else {
            Logger.w(LOG_NAME_SERVICE, "handleStart: unknown action." + " action=" + "[" + action + "]");
        }
    }

    /**
     * Hands the branch extra of a pending-request intent to the framework.bridge enabler; nothing
     * happens if that enabler is not registered.
     */
    protected void handlePendingRequest(Intent intent) {
        ImsFramework framework = this.framework;
        if (null != framework) {
            // The bridge is installed in initFramework only when networkingAllowed returns true.
            FrameworkBridge bridge = (FrameworkBridge)framework.getEnabler("framework.bridge");
            if (null != bridge) {
                bridge.startPendingRequest(intent.getStringExtra("branch"));
            }
        }
    }

    /**
     * Same preparation as haltIms, but asks the framework for a quick stop instead of a halt.
     */
    protected void quickStopIms() {
        Logger.i(LOG_NAME_SERVICE, "quickStopIms");
        if (!isEnablerActive()) {
            imsBridge.release(WAKE_LOCK_TAG, SUBID_DEFAULT);
        }
        releaseWifiLock();

        cancelRecoveryAlarm();
        setIdle(false);

        // Guarded like haltIms.
        if (null != framework) {
            framework.quickStop();
        }
    }

    /**
     * Stops IMS. Idle or unknown states halt and finish at once, while active states stop
     * gracefully and keep the service alive.
     */
    protected void stopIms() {
        Logger.i(LOG_NAME_SERVICE, "stopIms");

        if (!isEnablerActive()) {
            imsBridge.release(WAKE_LOCK_TAG, SUBID_DEFAULT);
        }

        releaseWifiLock();
        cancelRecoveryAlarm();
        setIdle(false);

        // Uses framework without a null check, so this path needs the framework to exist.
        switch (framework.getState()) {
        case -1:
        case 0:
            Logger.i(LOG_NAME_SERVICE, "halt IMS framework");
        // States -1 and 0 fall through into default, so they also halt and finish after logging.
        default:
            framework.haltFramework();
            finishService();
            break;
        // A graceful stop finishes the service only if quitOnStopped was set, when the stopped
        // notice arrives.
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            Logger.i(LOG_NAME_SERVICE, "stop IMS framework");
            framework.stopFramework();
            break;
        }
    }

    /**
     * Starts IMS depending on the framework state: starts from stopped states, adjusts the idle
     * timer when active, and defers the start while stopping.
     */
    protected void startIms() {
        int state = framework.getState();
        Logger.d(LOG_NAME_SERVICE, "startIms: state=[" + StateNames.nameOf(state) + "]");
        // States -1, 0 and 6 go through the full start sequence.
        switch (state) {
        case -1:
        case 0:
        case 6:
            try {
                // A user start that fails the recovery checks or the throttle returns without
                // changing anything. With fatalError set this check is skipped and the halt below
                // runs instead.
                if (!fatalError && !isUserActionImsStartAllowed()) {
                    return;
                }
                // A real start attempt replaces any restart still waiting for dialogs to end.
                restartPending = false;
                // Dialog tracking starts empty with each fresh start.
                clearActiveDialogs();
                acquireWifiLock();
                loadSettings();
                // Without the enabler active, the service keeps its own wake lock while IMS runs;
                // haltIms and stopIms release it.
                if (!isEnablerActive()) {
                    imsBridge.acquire(WAKE_LOCK_TAG, SUBID_DEFAULT);
                }
                applyNetworkConfig();
                // Settings are loaded before this check, so a fatal error still halts after
                // settings and network config have been applied.
                if (fatalError) {
                    Logger.d(LOG_NAME_SERVICE, "stop restarting IMS service due to fatal error");
                    haltIms();
                    return;
                }
                // A null result from getDefaultConfig means the settings are valid. Otherwise the
                // returned notice is shown and IMS stays halted.
                ServiceNotice invalid = imsConfig.getDefaultConfig();
                if (null == invalid) {
                    Logger.d(LOG_NAME_SERVICE, "validate settings done. start service.");
                    cancelRecoveryAlarm();
                    setIdle(false);
                    // Halting first makes the start begin from a halted framework even when coming
                    // from state 6.
                    framework.haltFramework();
                    applyCoreSettings();
                    framework.startFramework();
                    break;
                }
                Logger.w(LOG_NAME_SERVICE, "validate settings failed.");
                haltIms();
                notifyBeagleState(invalid);
                break;
            } catch (FrameworkException e) {
                // A settings error shows a notice and, like any other exception, ends in the
                // haltIms below with no recovery scheduled.
                Logger.e(LOG_NAME_SERVICE, "failed to load setting items. No auto recovery", e);
                notifyBeagleState(new ServiceNotice(getNotificationIcon(1),
                    getText(ResourceRegistry.stringIdsHolder.settingsErrorTitleId()),
                    getText(ResourceRegistry.stringIdsHolder.settingsErrorTextId()),
                    imsConfig.getDefaultIntent()));
            } catch (Exception e) {
                Logger.e(LOG_NAME_SERVICE, "failed to start ImsService. No auto recovery", e);
            }
            // Reached only after an exception; successful paths leave through break.
            haltIms();
            break;
        // Already active. A user start in push mode with the dialogs timer (id 3) pending re-arms
        // the idle timer as the settings timer.
        case 1:
        case 2:
        case 3:
            Logger.d(LOG_NAME_SERVICE, "framework is already active. skip startIms");
            // setIdle(false) cancels timer 3, then setIdle(true) sees a change and, since
            // userStartAllowed is true, arms timer 2 and clears the flag.
            if (updateUserStartFlag() && getIdleTimerId() == 3) {
                setIdle(false);
                setIdle(true);
            }
            break;
        // While stopping, the start is deferred: lazyRestart makes the stopped notice start IMS
        // again, and a pending quit is cancelled so the restart takes its place.
        case 4:
        case 5:
            if (quitOnStopped) {
                quitOnStopped = false;
            }
            Logger.d(LOG_NAME_SERVICE, "framework is stopping. restart service on stopped/aborted");
            // Consumed in onFrameworkNotice on type 1 or 2.
            lazyRestart = true;
            break;
        default:
            Logger.w(LOG_NAME_SERVICE, "unexpected state. ignore request");
            break;
        }
    }

    /**
     * Handles framework state notices: updates the status notification and the registering flag,
     * finishes pending quit or lazy restart, then decides what recovery to run.
     */
    @Override
    public void onFrameworkNotice(FrameworkNotice notice) {
        Logger.i(LOG_NAME_SERVICE, "onFrameworkNotice: " + notice);
        int type = notice.getType();
        // Read once so every profile check in this call uses the same value.
        int profile = framework.getInt(MSG_IMS_SETTINGS_KEY);
        boolean signalNotify;
        ServiceNotice serviceNotice;
        switch (type) {
        // Type 0 shows ready and sets registering; type 1 shows starting and clears it.
        case 0:
            notifyBeagleState(new ServiceNotice(getNotificationIcon(0),
                getText(ResourceRegistry.stringIdsHolder.readyTitleId()),
                getText(ResourceRegistry.stringIdsHolder.readyTextId()), imsConfig.getDefaultIntent()));
            signalNotify = true;
            break;
        case 1:
            notifyBeagleState(new ServiceNotice(getNotificationIcon(1),
                getText(ResourceRegistry.stringIdsHolder.startingTitleId()),
                getText(ResourceRegistry.stringIdsHolder.startingTextId()), imsConfig.getDefaultIntent()));
            signalNotify = false;
            break;
        // Types 2 and 3 show imsConfig's notice for the error, or a generic error notice when it
        // has none.
        case 2:
        case 3:
            serviceNotice = imsConfig.getCallState(notice.getError());
            if (null == serviceNotice) {
                serviceNotice = new ServiceNotice(getNotificationIcon(1),
                    getText(ResourceRegistry.stringIdsHolder.errorTitleId()),
                    getText(ResourceRegistry.stringIdsHolder.errorTextId()), imsConfig.getDefaultIntent());
            }
            notifyBeagleState(serviceNotice);
            signalNotify = false;
            break;
        // Types 11 and 12 use the connecting icon (type 2). onStartProcess and handleLegacyEvent
        // read that icon back as the connecting state.
        case 11:
            notifyBeagleState(new ServiceNotice(getNotificationIcon(2),
                getText(ResourceRegistry.stringIdsHolder.connectingTitleId()),
                getText(ResourceRegistry.stringIdsHolder.connectingTextId()), imsConfig.getDefaultIntent()));
            signalNotify = false;
            break;
        case 12:
            notifyBeagleState(new ServiceNotice(getNotificationIcon(2),
                getText(ResourceRegistry.stringIdsHolder.registeringTitleId()),
                getText(ResourceRegistry.stringIdsHolder.registeringTextId()), imsConfig.getDefaultIntent()));
            signalNotify = false;
            break;
        // For isNcomFmc profiles with index above 2, type 13 shows ready and keeps registering;
        // other profiles show waiting and clear registering.
        case 13:
            if (ProfileRegistry.isNcomFmc(profile) && ProfileRegistry.getIndex(profile) > 2) {
                signalNotify = registering;
                notifyBeagleState(new ServiceNotice(getNotificationIcon(0),
                    getText(ResourceRegistry.stringIdsHolder.readyTitleId()),
                    getText(ResourceRegistry.stringIdsHolder.readyTextId()), imsConfig.getDefaultIntent()));
                break;
            }
            notifyBeagleState(new ServiceNotice(getNotificationIcon(2),
                getText(ResourceRegistry.stringIdsHolder.waitingTitleId()),
                getText(ResourceRegistry.stringIdsHolder.waitingTextId()), imsConfig.getDefaultIntent()));
            signalNotify = false;
            break;
        // Type 15 changes nothing on other profiles. On isNcomFmc profiles with index above 2 it
        // shows the error notice and keeps registering only while the VoIP enabler is active.
        case 15:
            if (!ProfileRegistry.isNcomFmc(profile) || ProfileRegistry.getIndex(profile) <= 2) {
                signalNotify = registering;
            } else {
                if (isVoipEnablerSupported()) {
                    signalNotify = registering;
                } else {
                    signalNotify = false;
                }
                serviceNotice = imsConfig.getCallState(notice.getError());
                if (null == serviceNotice) {
                    serviceNotice = new ServiceNotice(getNotificationIcon(1),
                        getText(ResourceRegistry.stringIdsHolder.errorTitleId()),
                        getText(ResourceRegistry.stringIdsHolder.errorTextId()), imsConfig.getDefaultIntent());
                }
                notifyBeagleState(serviceNotice);
            }
            break;
        // Other types, including 14, leave registering and the notification as they are.
        default:
            signalNotify = registering;
            break;
        }

        // Every type except 14 and 15 is also broadcast as a framework state update.
        if (type != 14 && type != 15) {
            Intent intent = new Intent(IntentActions.stateUpdatedAction);
            intent.putExtra("enabler", "framework");
            intent.putExtra("type", type);
            sendBroadcast(intent);
        }
        // The registering broadcast goes out only when the value changes.
        if (signalNotify != registering) {
            registering = signalNotify;
            Logger.i(LOG_NAME_SERVICE, "sending broadcast. " + "registering=" + "[" + registering + "]");
            Intent intent = new Intent(IntentActions.updateRegisteringAction);
            intent.putExtra(SETTINGS_BEAGLE_REGISTERING_KEY, registering);
            getImsConfig().sendBroadcastCompat(this, intent);
        }
        // Only stopped (1) and error (2) notices complete a pending quit or lazy restart; either
        // one returns before recovery is considered.
        if (type == 1 || type == 2) {
            if (quitOnStopped) {
                Logger.i(LOG_NAME_SERVICE, "shutdown on stopped");
                quitOnStopped = false;
                haltIms();
                Logger.i(LOG_NAME_SERVICE, "calling stopSelf");
                finishService();
                return;
            }
            // The restart waits 3 seconds on a new thread. startIms then runs off the handler
            // thread, where the user-start flag reads false.
            if (lazyRestart) {
                Logger.i(LOG_NAME_SERVICE, "wait lazy restart for stop complete");
                lazyRestart = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000L);
                            Logger.i(LOG_NAME_SERVICE, "start lazy restart");
                            startIms();
                        } catch (Exception e) {
                            Logger.e(LOG_NAME_SERVICE, "lazy restart failed", e);
                        }
                    }
                }).start();
                return;
            }
        }

        // Recovery by type: 3 and 2 schedule an alarm, 14 and 15 pause quick recovery, 11 updates
        // the user flag, 0 marks idle, and other types do nothing.
        ErrorInfo err = notice.getError();
        RecoveryTimer recoveryTimer;
        long delay;
        String message;
        // A start-up failure with no recovery delay sets fatalError, which blocks recovery and
        // starts until the restart-time setting changes.
        if (type == 3) {
            recoveryTimer = computeRecoveryTimer(err, true);
            delay = recoveryTimer.delay;
            if (delay <= 0) {
                Logger.fatal(LOG_NAME_SERVICE, "IMS fails to startup. No recovery. " + notice);
                fatalError = true;
                return;
            }
            message = "IMS fails to startup. starts recovery timer. " + notice;
        } else if (type == 2) {
            recoveryTimer = computeRecoveryTimer(err, true);
            delay = recoveryTimer.delay;
            if (delay <= 0) {
                Logger.fatal(LOG_NAME_SERVICE, "IMS downs by an accident. No Recovery. notice=[" + notice + "]");
                return;
            }
            message = "IMS downs by an accident. starts recovery timer";
        } else if (type == 14 || type == 15) {
            long duration;
            if (ProfileRegistry.isNcomFmc(profile) && ProfileRegistry.getIndex(profile) > 2) {
                // On these profiles a disabled recovery cancels both the alarm and any ongoing
                // framework recovery.
                if (!isRecoveryEnabled()) {
                    if (Logger.isDebugEnabled()) {
                        Logger.d(LOG_NAME_SERVICE, "skip recovery," + "recovery disabled");
                    }
                    cancelRecoveryAlarm();
                    framework.cancelOngoingRecovery();
                    return;
                }
                // Without an error, or without a recovery time, nothing is paused.
                if (null == err) {
                    return;
                }
                long alarmTime = computeRecoveryTimer(err, true).delay;
                if (alarmTime <= 0) {
                    return;
                }
                // Example: a recovery time 60 000 ms ahead gives a duration of 60 000, passed to
                // pauseQuickRecovery.
                duration = alarmTime - System.currentTimeMillis();
                Logger.w(LOG_NAME_SERVICE, "IMS downs. starts recovery timerx [" + duration + "].");
            } else {
                // Other profiles pause only when they are isNcomFmcC and the notice carries an
                // error.
                if (!ProfileRegistry.isNcomFmcC(profile) || null == err) {
                    return;
                }
                long alarmTime = computeRecoveryTimer(err, true).delay;
                if (alarmTime <= 0) {
                    return;
                }
                duration = alarmTime - System.currentTimeMillis();
                Logger.w(LOG_NAME_SERVICE, "IMS downs. starts recovery timer [" + duration + "].");
            }
            // The pending alarm is cancelled so only the paused framework recovery remains;
            // isRecoveryAllowedForIms still treats the paused recovery as active.
            cancelRecoveryAlarm();
            framework.pauseQuickRecovery(duration);
            return;
        } else if (type == 11) {
            updateUserStartFlag();
            return;
        } else {
            // Ready (0) arms the idle timer through setIdle, in push mode only.
            if (type == 0) {
                setIdle(true);
            }
            return;
        }
        Logger.w(LOG_NAME_SERVICE, message);
        // Reached only for types 2 and 3 with a positive delay. scheduleRecoveryAlarm halts IMS
        // before setting the alarm.
        scheduleRecoveryAlarm(recoveryTimer.mode, delay);
    }

    /**
     * Handles a push start. After the first boot, running or starting states ignore it, and state
     * 3 restarts the recovery idle timer. Every other case boots IMS with pushPending set.
     */
    protected void onPushRequest() {
        int frameworkState = getFrameworkState();
        if (Logger.isDebugEnabled()) {
            Logger.d(LOG_NAME_SERVICE, "onPush,frameworkState=" + "[" + StateNames.nameOf(frameworkState) + "]," +
                    "first=" + "[" + firstBoot + "]");
        }
        // On the first boot every state falls through to the boot below.
        if (!firstBoot) {
            switch (frameworkState) {
            case 1:
            case 2:
                return;
            // State 3 gets a fresh recovery idle timer (stopped first, since startIdleTimer keeps
            // an existing one). The core enabler's ongoing recovery is cancelled and the time
            // stamped for onIdleTimeout.
            case 3:
                stopIdleTimer();
                scheduleIdleTimer(IDL_RECOVERY_TIMER);
                SipRegistrationEnabler coreEnabler = (SipRegistrationEnabler) framework
                        .getEnabler(FRAMEWORK_CORE_ENABLER_ID);
                if (null != coreEnabler) {
                    // The stamp is set only when the core enabler exists.
                    lastRestartTime = System.currentTimeMillis();
                    coreEnabler.cancelOngoingRecovery();
                }
                return;
            // States 6 and 7 ignore pushes, like 1 and 2.
            case 6:
            case 7:
                return;
            default:
                break;
            }
        }
        // pushPending lets the next onNetworkConnected start IMS even when recovery is disabled.
        pushPending = true;
        imsStartRequested = true;
        bootIms();
    }

    /**
     * Runs on the scheduler thread when an idle timer fires. It either keeps IMS up for active
     * dialogs or a recent push restart, or queues an automatic halt.
     */
    private void onIdleTimeout() {
        // The name and id are read before taking the lock, so they describe the timer that fired.
        final String idleTimerName = getIdleTimerName(idleTimerId);
        if (Logger.isDebugEnabled()) {
            Logger.d(LOG_NAME_SERVICE, idleTimerName + " is expired");
        }
        final int expiredTimerId = idleTimerId;
        // The timer fields are cleared under the monitor, so scheduleIdleTimer below can arm a new
        // timer.
        synchronized (this) {
            idleTimer = null;
            idleTimerId = -1;
            // These checks apply only while the VoIP enabler is active; otherwise the timeout
            // always leads to a halt request.
            if (isVoipEnablerSupported()) {
                if (hasActiveDialogs()) {
                    if (Logger.isDebugEnabled()) {
                        Logger.d(LOG_NAME_SERVICE, "skip " + idleTimerName + " timeout");
                    }
                    return;
                }
                // a restart within BARRED_RESTART_TIME postpones the halt
                if (lastRestartTime + BARRED_RESTART_TIME > System.currentTimeMillis()) {
                    // Resetting the stamp to 0 means the next expiry is not barred again. Example:
                    // a restart 3000 ms ago is under 5000, so the push-request timer (8 s in
                    // isNcomFmc profiles) is armed instead.
                    lastRestartTime = NO_RESTART_DELAY;
                    scheduleIdleTimer(IDL_PUSH_REQUEST);
                    return;
                }
            }
        }
        // Called outside the lock, after the decision to halt.
        onIdleTimerExpired(expiredTimerId);
        // Only the recovery timer clears the push reason; pushTimeoutRunnable leaves it for this
        // case.
        if (IDL_RECOVERY_TIMER == expiredTimerId) {
            setPushProcessReason(null);
        }
        // The halt is queued as automatic, so applyHaltRequest skips it if a push call is still
        // active when it runs.
        sendMessage(ServiceEvent.IMS_HALT, STOP_REQ_TIMEOUT, SUBID_DEFAULT, null);
    }

    /**
     * Handles a quick-start request. It checks recovery for the profile, the framework state and
     * the user throttle, cancels every pending recovery, then boots or refreshes.
     */
    private void onImsQuickStart() {
        if (null == framework) {
            return;
        }
        // isNcomFmc profiles use the stricter check that needs Timer-W, Timer-X or push.
        if (ProfileRegistry.isNcomFmc(framework.getInt(MSG_IMS_SETTINGS_KEY))) {
            if (!isRecoveryAllowedForIms()) {
                return;
            }
        } else {
            if (!isRecoveryAllowed()) {
                return;
            }
        }
        // Only states 0, 3 and 6 are recovered; others are logged and left as they are.
        int state = framework.getState();
        if (0 != state && 3 != state && 6 != state) {
            Logger.d(LOG_NAME_SERVICE, "skip recovery, unexpected state=" + "[" + StateNames.nameOf(state) + "]");
            return;
        }
        // A refusal here means the throttle is active or the retry interval is negative.
        if (!startUserRecoveryTimer()) {
            return;
        }

        SipRegistrationEnabler coreEnabler = (SipRegistrationEnabler)framework.getEnabler(FRAMEWORK_CORE_ENABLER_ID);

        // The three cancellations run while the log message is being built: framework recovery,
        // recovery alarm and core-enabler recovery. Removing this line would also remove the
        // cancellations.
        Logger.i(LOG_NAME_SERVICE, "onImsQuickStart," +
            "mCanceled[" + framework.cancelOngoingRecovery() + "]," +
            "iCanceled=" + "[" + checkAndCancelRecoveryAlarm() + "]," +
            "rCanceled=" + "[" + (null != coreEnabler && coreEnabler.cancelOngoingRecovery()) + "]");

        // State 0 boots IMS; states 3 and 6 refresh it.
        imsStartRequested = true;
        if (0 == state) {
            bootIms();
        } else if (3 == state || 6 == state) {
            refreshIms();
        }
    }

    /**
     * Re-establishes IMS either by the framework's quick recovery or by a full halt and start,
     * chosen by setting 131087.
     */
    protected void refreshIms() {
        Logger.i(LOG_NAME_SERVICE, "refreshIms");
        if (null != framework) {
            // settingsDb is used without a null check, so this runs only while the service is
            // alive.
            if (settingsDb.getBoolean(BEAGLE_ENABLER_ID, 131087)) {
                Logger.i(LOG_NAME_SERVICE, "refreshIms: start quick recovery");
                setIdle(false);
                applyCoreSettings();
                applyNetworkConfig();
                // Quick recovery keeps the framework running and re-applies auth and network
                // config first; the idle timer is cancelled.
                framework.requestQuickRecovery(2);
            } else {
                Logger.i(LOG_NAME_SERVICE, "refreshIms: re-start IMS framework");
                // Stop all enabler
                haltIms();
                // After the halt, IMS starts again only if a start is still wanted.
                if (imsStartRequested) {
                    startIms();
                }
            }
        }
    }

    // overridable
    protected void addActiveDialog(String callId) {
        // Adding an id that is already present has no effect.
        synchronized(activeDialogs) {
            activeDialogs.add(callId);
        }
    }
    // overridable
    protected void removeActiveDialog(String callId) {
        // Removing an unknown id has no effect, so a duplicate end notice is harmless.
        Logger.d(LOG_NAME_SERVICE, "removeActiveDialog: " + callId);
        synchronized(activeDialogs) {
            activeDialogs.remove(callId);
        }
    }

    /**
     * Hook fired when either INVITE count goes from 0 to 1; see the counter rules above.
     */
    protected void onInviteStarted() {
    }

    /**
     * Hook fired when both INVITE counts reach 0.
     */
    protected void onInviteCleared() {
    }

    /**
     * Returns the framework state for the "framework" id, an enabler's own state for other ids,
     * and -100 when the framework or the enabler is missing.
     */
    public int getEnablerState(String enablerId) {
        String message;
        if (null == framework) {
            message = "getEnablerState: framework is not initialized yet.";
        } else {
            // The "framework" id reports the overall framework state rather than an enabler's
            // state.
            if (BEAGLE_ENABLER_ID.equals(enablerId)) {
                return framework.getState();
            }
            CodeTable enabler = framework.getEnabler(enablerId);
            if (null != enabler) {
                return enabler.getState();
            }
            message = "getEnablerState: enabler doesn't exist.";
        }
        Logger.i(LOG_NAME_SERVICE, message);
        return -100;
    }


    /**
     * Called at the start of every full start in startIms.
     */
    protected void clearActiveDialogs() {
        Logger.d(LOG_NAME_SERVICE, "clearActiveDialog");
        synchronized(activeDialogs) {
            activeDialogs.clear();
        }
    }

    /**
     * Locked on the set like the other dialog methods, so this reads a consistent state.
     */
    protected boolean hasActiveDialogs() {
        synchronized(activeDialogs) {
            return !activeDialogs.isEmpty();
        }
    }

    /**
     * Hook for extra receiver actions, called from initFramework before registerReceiver.
     */
    protected void registerExtraActions(IntentFilter filter) {
    }
    /**
     * Get idle timeout in seconds
     *
     * @param timerId idle timer ID
     * @return timeout seconds
     */
    protected int getIdleTimeoutSeconds(int timerId) {
        // In isNcomFmc profiles: timers 1 and 2 give -1 (no timer) while the VoIP enabler has
        // dialogs, otherwise the default; 3 gives 0; 4 gives 8. Other profiles always use the
        // default-expires setting.
        if (ProfileRegistry.isNcomFmc(framework.getInt(MSG_IMS_SETTINGS_KEY))) {
            switch (timerId) {
            case 1:
            case 2:
                // A negative value makes startIdleTimer skip scheduling.
                if (isVoipEnablerSupported() && hasActiveDialogs()) {
                    return -1;
                }
                return getDefaultRetryTimer();
            // 0 means the dialogs timer fires as soon as it is scheduled.
            case 3:
                return 0;
            case 4:
                return 8;
            default:
                return getDefaultRetryTimer();
            }
        }
        return getDefaultRetryTimer();
    }

    /**
     * -1 when no idle timer is pending.
     */
    protected int getIdleTimerId() {
        return idleTimerId;
    }

    /**
     * Handles loss of the VoIP enabler. Recorded dialogs arm the dialogs idle timer, and a
     * held-back restart runs once no dialogs remain.
     */
    protected void onVoipEnablerDisconnected() {
        Logger.i(LOG_NAME_SERVICE, "onVoipEnablerDisconnected");
        try {
            // Any failure here is logged so the pending-restart check below still runs.
            if (ProfileRegistry.isNcomFmc(framework.getInt(MSG_IMS_SETTINGS_KEY)) && hasActiveDialogs()) {
                scheduleIdleTimer(IDL_DIALOGS_TIMER);
            }
        } catch (Throwable t) {
            Logger.e(LOG_NAME_SERVICE, "failed to process onVoipEnablerDisconnected", t);
        }
        // The restart runs only when no dialogs are recorded. Otherwise restartPending stays set
        // for a later disconnect.
        if (!hasActiveDialogs() && restartPending) {
            restartPending = false;
            Logger.i(LOG_NAME_SERVICE, "do pending restart.");
            restartForPushOnOff();
        }
    }

    /**
     * Schedules the single idle timer in seconds. A request while any timer is pending is dropped,
     * even one with a different id.
     */
    private synchronized void startIdleTimer(int idleTimeout, int timerId) {
        String idleTimerName = getIdleTimerName(timerId);
        // Callers that need a different timer must stop the current one first, as onPushRequest
        // does.
        if (null != idleTimer) {
            if (Logger.isDebugEnabled()) {
                Logger.d(LOG_NAME_SERVICE, "skip starting " + idleTimerName + " task: already started");
            }
            return;
        }

        // 0 fires immediately, and negative values schedule nothing.
        if (idleTimeout >= 0) {
            if (Logger.isDebugEnabled()) {
                Logger.d(LOG_NAME_SERVICE, "starting " + idleTimerName + "," + "timeout=" + "[" + idleTimeout + "]");
            }
            idleTimer = schedule(getIdleTimeoutRunnable(), idleTimeout, TimeUnit.SECONDS);
            idleTimerId = timerId;
            return;
        }
        if (Logger.isDebugEnabled()) {
            Logger.d(LOG_NAME_SERVICE, "skip starting " + idleTimerName +
                                           "," + "timeout=" + "[" + idleTimeout + "]");
        }
    }

    /**
     * Same as stopIdleTimer; both take the service monitor.
     */
    public synchronized void stopIdleTimerSync() {
        stopIdleTimer();
    }

    /**
     * True only while the recovery timer (id 1) is pending; pushTimeoutRunnable uses it to leave
     * the push reason alone.
     */
    protected synchronized boolean isRecoveryIdleTimerActive() {
        return null != idleTimer && 1 == idleTimerId;
    }

    /**
     * Overridable gate for idle timers; by default it follows isPushServiceEnabled.
     */
    protected boolean isPushReady() {
        if (isPushServiceEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Push mode comes from setting 131098 of the framework id. It is false before settingsDb
     * exists and after onDestroy clears it.
     */
    protected boolean isPushServiceEnabled() {
        ImsSettingsHandler settingsDb = this.settingsDb;
        if (null == settingsDb) {
            return false;
        }
        return settingsDb.getBoolean(BEAGLE_ENABLER_ID, 131098);
    }

    /**
     * Gate for startIms on the handler thread. Non-user starts always pass, while user starts must
     * pass recovery checks and the throttle.
     */
    private boolean isUserActionImsStartAllowed() {
        if (!isUserActionStart()) {
            return true;
        } else if (null == framework) {
            return false;
        }

        // The recovery check is chosen by profile, as in onImsQuickStart.
        boolean allowed = ProfileRegistry.isNcomFmc(framework.getInt(MSG_IMS_SETTINGS_KEY))
                ? isRecoveryAllowedForIms() : isRecoveryAllowed();
        // Revoke the user flag if allowed
        if (allowed && startUserRecoveryTimer()) {
            // On success, pending framework, alarm and core-enabler recoveries are cancelled so
            // the user start replaces them.
            SipRegistrationEnabler coreEnabler = (SipRegistrationEnabler)framework.getEnabler(FRAMEWORK_CORE_ENABLER_ID);
            boolean ptrCanceled = framework.cancelOngoingRecovery();
            boolean iCanceled = checkAndCancelRecoveryAlarm();
            boolean rCanceled = null != coreEnabler && coreEnabler.cancelOngoingRecovery();

            Logger.i(LOG_NAME_SERVICE, "isUserActionImsStartAllowed," +
                "mCanceled" + "[" + ptrCanceled + "]," +
                "iCanceled" + "=" + "[" + iCanceled + "]," +
                "rCanceled" + "=" + "[" + rCanceled + "]");
            return true;
        }
        return false;
    }

    /**
     * Clears the cancel flag and reports 200 to the bus's end-of-pre-incoming step.
     */
    @Override
    public void onRequestRejected(SipRequest req) {
        cancelledByVoip = false;

        MasterBusMgr masterBusMgr = this.masterBusMgr;
        if (null != masterBusMgr) {
            masterBusMgr.getBusImpl().onEndPreIncoming(200);
        }
    }

    /**
     * The first non-null reason is kept until cleared with null. Example: "push" then "user" keeps
     * "push", and null then "user" stores "user".
     */
    public void setPushProcessReason(String reason) {
        if (reason != null && this.pushReason != null) {
            Logger.d(LOG_NAME_SERVICE, "onPushProcessReason: " + this.pushReason);
            return;
        }
        Logger.v(LOG_NAME_SERVICE, "setOnPushProcess: " + reason);
        this.pushReason = reason;
    }

    /**
     * A null or empty reason counts as none.
     */
    public boolean hasPushReason() {
        return !TextUtils.isEmpty(pushReason);
    }

    protected String getPushReason() {
        return pushReason;
    }

    protected ServiceNotice getLastNotify() {
        return lastNotify;
    }

    /**
     * -1 before the framework exists or after destroy; otherwise the 1 or 2 stored by
     * notifyNetworkState.
     */
    protected int getNetworkState() {
        ImsFramework framework = this.framework;
        if (null == framework) {
            return -1;
        }
        return framework.getInt(MSG_IMS_NETWORK_STATE_KEY);
    }

    /**
     * Handles a new network connection: stores the state and the new address, cancels pending
     * framework recovery, then starts, refreshes or halts IMS.
     */
    protected void onNetworkConnected(NetworkState state) {
        Logger.d(LOG_NAME_SERVICE, "onConnected; nstat=" + "[" + state + "]");
        networkState = state;
        try {
            InetAddress addr = AddressHelper.toInetAddress(state.getLocalAddress());
            Logger.i(LOG_NAME_SERVICE, "local addr=" + "[" + addr + "]");
            // An address that cannot be parsed throws before this check; a missing framework drops
            // the event.
            if (null == framework) {
                Logger.w(LOG_NAME_SERVICE, "ignore onConnected event because of the unexpected internal state." + " framework=[null]");
                return;
            }
            // Storing the address also sets the network state to 1.
            updateLocalAddress(addr);
            // Any pending framework recovery is cancelled, since the handling below decides
            // afresh.
            framework.cancelOngoingRecovery();
            // With recovery disabled and no push waiting, the connect shows ready and halts IMS.
            if (!isRecoveryEnabled() && !pushPending) {
                if (Logger.isDebugEnabled()) {
                    Logger.d(LOG_NAME_SERVICE, "onConnected; skip recovery," + "recovery disabled");
                }
                notifyReadyState();
                haltIms();
                return;
            }
            // The push flag is used once, on this connection.
            pushPending = false;

            if (imsStartRequested) {
                int frameworkState = getFrameworkState();
                // States 1, 2, 3, 6 and 7 refresh; all others start, subject to the start hook.
                switch (frameworkState) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                    refreshIms();
                    return;
                default:
                    break;
                }

                // When the hook is required, shouldContinueStart decides whether to start; the
                // defaults skip the hook.
                if (shouldRunStartHook(framework)) {
                    Logger.i(LOG_NAME_SERVICE, "onConnected; startIms hook is required");
                    if (shouldContinueStart(framework)) {
                        Logger.v(LOG_NAME_SERVICE, "onConnected; startIms cont.");
                        startIms();
                    } else {
                        Logger.i(LOG_NAME_SERVICE, "onConnected; skip startIms");
                    }
                } else {
                    startIms();
                }
            } else {
                Logger.i(LOG_NAME_SERVICE, "onConnected; skip to start IMS");
            }
        } catch (UnknownHostException | FrameworkException e) {
            Logger.e(LOG_NAME_SERVICE, "onConnected; failed to update local address", e);
        }
    }

    /**
     * Writes the local address into the framework, marks the network connected, and persists the
     * address string in the settings.
     */
    protected void updateLocalAddress(InetAddress addr) throws FrameworkException {
        framework.setAddressFor(BEAGLE_ENABLER_ID, MSG_IMS_LOCAL_PORT_KEY, addr);
        // This also sends the connection broadcast for isNcomFmcB profiles with index 5 or above.
        notifyNetworkState(1);
        try {
            // A failing write is retried once after registering the settings item below.
            settingsDb.setString(BEAGLE_SETTINGS_ID, BEAGLE_LOCAL_IP_KEY, addr.getHostAddress());
        } catch (Exception e) {
            Logger.d(LOG_NAME_SERVICE, "updateLocalAddress. rescue route");

            try {
                // Registers the local-IP item with restart disabled and no default, so the retried
                // write has a definition to store into.
                new ImsSettingsHandler(this).save(new ImsSettingsItem.Builder(BEAGLE_SETTINGS_ID,
                        1, BEAGLE_LOCAL_IP_KEY, "S_LOCAL_IPV4_ADDR",
                        11) .setRestart(false) .setDefaultString(null) .build());
                settingsDb.setString(BEAGLE_SETTINGS_ID, BEAGLE_LOCAL_IP_KEY, addr.getHostAddress());
            } catch (Exception e1) {
                Logger.e(LOG_NAME_SERVICE, "updateLocalAddress. rescue route failed", e1);
            }
        }
    }

    /**
     * Handles a lost network: marks it disconnected, shows the down notice, updates network
     * config, and halts IMS unless the profile keeps running.
     */
    protected void onNetworkDisconnected(NetworkState state) {
        Logger.i(LOG_NAME_SERVICE, "onDisconnected; nstat=" + "[" + state + "]");
        networkState = state;
        int profileState = framework.getInt(MSG_IMS_SETTINGS_KEY);
        try {
            // profileState above was already read from framework, so this check only guards the
            // updates.
            if (null != framework) {
                notifyNetworkState(2);
                notifyNoRecovery();
                applyNetworkConfig();
            }
        } catch (FrameworkException e) {
            Logger.e(LOG_NAME_SERVICE, "onDisconnected; failed to update info", e);
        }

        // Push profiles (isNcomFmc with index above 2) and isNcomFmcC profiles keep IMS up while
        // network settings are enabled.
        if ((ProfileRegistry.isNcomFmc(profileState) &&
            ProfileRegistry.getIndex(profileState) > 2)
                || ProfileRegistry.isNcomFmcC(profileState)) {
            // When network settings are disabled these profiles halt as well, as the log line
            // notes.
            if (AddressHelper.isNetworkSettingEnabled(this)) {
                return;
            }

            Logger.i(LOG_NAME_SERVICE, "onDisconnected; network setting is disabled (airplane mode)");
        }

        // Halt and wait for l3 network back
        haltIms();
    }

    /**
     * Read by handleMessage and onDestroy; see finishing.
     */
    protected boolean isFinishing() {
        return finishing;
    }

    /**
     * Only read by restartForPushOnOff, which clears it before finishing.
     */
    protected void setPushOnOffRestarting(boolean on) {
        pushOnOffRestarting = on;
    }

    protected boolean isPushOnOffRestarting() {
        return pushOnOffRestarting;
    }

    /**
     * Cleared before a push on/off restart so showStoppedToast stays silent.
     */
    protected void setToastOnRestart(boolean on) {
        toastOnRestart = on;
    }

    public boolean isToastOnRestart() {
        return toastOnRestart;
    }

    /**
     * A non-positive resource id means no restart toast.
     */
    protected void showRestartToast() {
        if (ResourceRegistry.stringIdsHolder.restartToastId() > 0) {
            Toast.makeText(this, ResourceRegistry.stringIdsHolder.restartToastId(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown from onDestroy when the service was finishing, unless a push on/off restart turned it
     * off.
     */
    protected void showStoppedToast() {
        if (toastOnRestart) {
            Toast.makeText(this, ResourceRegistry.stringIdsHolder.errorTextId(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hook called from onDialogState for dialog states 1 and 2 in push mode.
     */
    protected void onPushDialogStarted() {
    }

    /**
     * Hook called first by pushTimeoutRunnable.
     */
    protected void onPushTimeout() {
    }

    /**
     * Starts the next instance from onDestroy with the stored intent. The launcher is fetched
     * again from ObjectCache slot 1, and the next instance's initFramework clears the intent.
     */
    private void sendPushOnOffRestart() {
        if (pushOnOffRestartIntent != null) {
            Logger.i(LOG_NAME_SERVICE, "doPushOnOffRestart");
            ((ImsServiceLauncher) ObjectCache.get(1)).startForegroundServiceCompat(this, pushOnOffRestartIntent);
        }
    }

    /**
     * Cancels id 1, which is also the foreground notification.
     */
    protected void cancelForegroundNotification() {
        cancelNotification(getNotificationId());
    }
    /**
     * Asks the framework whether the enabler named by getVoipEnablerName is active; the framework
     * must exist.
     */
    protected boolean isVoipEnablerSupported() {
        return framework.isEnablerActive(getVoipEnablerName());
    }

    /**
     * Overridable; it also decides which slave disconnect triggers onVoipEnablerDisconnected.
     */
    protected String getVoipEnablerName() {
        return VOIP_ENABLER_ID;
    }

    /**
     * Overridable; returning false skips installing the framework bridge in initFramework.
     */
    protected boolean networkingAllowed() {
        return true;
    }
}
