/*
 * Runs the IMS/VoIP Android service: it decides when the service stays in the foreground, which
 * notification it shows, and how long to wait before retrying registration. initFramework takes
 * the config and controller from ObjectCache, registers a settings ContentObserver and creates the
 * shared static RetryTimerManager. onStartCommand and onStartProcess each enter the foreground and
 * then schedule a check one second later that drops it again unless shouldKeepForeground says
 * otherwise. When push mode is on, ordinary notifications are suppressed, incoming-call broadcasts
 * move the foreground to id 4102, and dialog state changes set and clear pushDialogActive so the
 * end of a push call is reported once. computeRecoveryTimer picks a retry mode and deadline from
 * the error type, any Retry-After value and the RetryPolicy, while network, error and TLS-close
 * events during live dialogs are recorded in the application's PushStateStore.
 */
package com.altaria.android.ims.core.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import app.call.NotificationUtil;
import app.call.resolver.CallServiceResolver;
import app.contacts.ui.ImsActions;
import app.device.ObjectCache;
import app.events.SystemEvent;
import app.brabevik.NetworkState;
import app.notification.NotificationHelper;
import app.notification.ResourceRegistry;
import app.notification.RetryTimerManager;
import app.notification.SessionTimer;
import app.state.PushStateStore;
import app.register.RetryPolicy;
import app.service.ServiceEvent;
import app.util.AsyncTaskRunner;
import app.util.IntentExtras;
import app.util.Logger;
import app.voip.bridge.ImsSettingsHandler;
import app.voip.bridge.ServiceNotice;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;
import com.garrebex.voip.android.client.push.call.PushCallUtils;

import ims.info.EnablerControl;
import ims.settings.SettingsContract;
import ims.settings.SettingsDatabase;
import ims.ui.ImsConstants;
import ims.ui.ImsController;
import ims.ui.PrefKeys;

import sip.core.SipResponse;
import sip.core2.DialogMessage;
import sip.core2.ErrorInfo;
import sip.core2.FrameworkException;
import sip.core2.ImsFramework;
import sip.core2.FrameworkNotice;
import sip.RetryAfterHeader;

import voip.settings.VoipSettings;

import java.util.ArrayList;
import java.util.Random;

public class BasicIpphoneService extends ImsService implements ImsConstants,SessionTimer{

	/**
	 * Only DEVICE_BUSY exists, and onCallRejected handles just that case.
	 */
	public enum RejectCause{
		DEVICE_BUSY,
	}

	private static final String TAG = "BasicIpphoneService";
	
	/**
	 * Set when a dialog reaches state 2 and cleared at state 0, so notifyPushCallEnded and
	 * onPushDialogEnded run once per tracked dialog.
	 */
	private boolean pushDialogActive = false; //Push着信用セッション維持状態

	/**
	 * Shared by every instance, created in initFramework and released in onDestroy; it is null
	 * before initFramework runs.
	 */
	private static RetryTimerManager retryTimer = null;

	/**
	 * Makes onStartProcess restore missed-call notifications only on the first start in smart-PBX
	 * mode.
	 */
	private boolean initialStartPending = true;

	/**
	 * Seeded with the current time and used only for the jitter in getRetryInterval.
	 */
	private Random random = new Random(System.currentTimeMillis());
	protected PrefKeys config;
	protected ImsController pushState;

	ImsSettingsHandler settings = new ImsSettingsHandler(this);
	/**
	 * Taken from ObjectCache slot 13 on the first isRecoverableError call, not at construction.
	 */
	private RetryPolicy errorPolicy;

	/**
	 * Registered in initFramework and unregistered in onDestroy, so both calls refer to the same
	 * observer.
	 */
	private SettingsObserver settingsObserver2;

	static {
		// Runs once when the class loads, so the logger name and level are set before any instance
		// logs.
		Logger.init("VoIPService");
		Logger.setLevel(10);
	}

	/**
	 * Uses super.postNotification in non-push mode, which skips this class's own postNotification
	 * filtering and its registering-state broadcast.
	 */
	private void startIncomingForeground(Notification notification) {
        if (isPushServiceEnabled()) {
            startForeground(4102, notification);
            Logger.notice(TAG, "startForeground(Incoming)");
        } else {
            super.postNotification(4102, notification);
        }
    }

	/**
	 * Reverses startIncomingForeground. In push mode with live dialogs it re-enters the foreground
	 * via onPushDialogStarted (id 4097); otherwise it cancels id 4102.
	 */
	private void restoreForegroundState() {
		if (isPushServiceEnabled()) {
			// Without live dialogs nothing is restarted here, and the foreground is left to
			// scheduleForegroundStop and its one-second check.
			if (hasActiveDialogs()) onPushDialogStarted();
		} else {
			cancelNotification(4102);
		}
	}

	/**
	 * The early return keeps setBoolConfig from running before a framework exists, for example
	 * when the observer fires early.
	 */
	private void applyFrameworkSetting(){
		if(getFramework()==null){
			return;
		}
		String label = "framework";
		setBoolConfig(label,131095);
	}

	public static RetryTimerManager getRetryTimer() {
		return retryTimer;
	}

	/**
	 * Any exception, including one from a null framework, gives false, so callers treat an
	 * unavailable framework as non-smart-PBX.
	 */
	public boolean isSmartPbxMode(){
		try{
			return getFramework().isEnabled(131078);
		}catch(Exception e){
			Logger.debug(TAG, "failed to get smart-pbx mode");
		}
		return false;
	}

	private boolean isFeatureEnabled(){
		return settings.getBoolean(ImsConstants.LABEL,PrefKeys.FEATURE_ENABLED);
	}

	/**
	 * Runs on the handler given in initFramework. It ignores self-caused changes and changes made
	 * while the service is finishing, and otherwise re-syncs the framework flag.
	 */
	private class SettingsObserver extends ContentObserver{
		public SettingsObserver(Handler handler) {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange) {
			if(selfChange)return;
			if(isFinishing()){
				Logger.info(TAG, "ContentObserver: IMS service is finishing");
				return;
			}
			applyFrameworkSetting();
		}
	}

	/**
	 * Treats a notification as "registering" when its small icon resource equals
	 * getNotificationIcon(0). On API 28+ the id comes from getSmallIcon().getResId(), and on older
	 * releases from the icon field.
	 */
	private boolean isRegisteringNotification(Notification notification) {
        boolean registering;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            registering = (getNotificationIcon(0) ==
                    notification.getSmallIcon().getResId());
        } else {
            registering = (getNotificationIcon(0) == notification.icon);
        }

        return registering;
    }

	private void clearPushState () {
        // Passes null, the same value onStartProcess passes when the intent holds no push time.
        NotificationUtil.restoreMissedNotifications(this, null);
    }

	/**
	 * Only "push" and "user" record a failure in PushStateStore, and any other reason records
	 * nothing. The foreground notification is then cancelled and the foreground state removed in
	 * every case.
	 */
	private void onPushRegistrationFailed(String reason) {

        Logger.info(TAG, "onFailedToRegisterOnPush");

        ImsFramework framework = getFramework();
        CallServiceResolver resolver = (CallServiceResolver) ObjectCache.get(2);
        BaseComApplication baseApplication = (BaseComApplication) getApplicationContext();
        PushStateStore pushState = baseApplication.getPushStateStore();
        if ("push".equals(reason)) {
            pushState.setPushFailed(false, resolver.parseDisplayName(framework));
        } else if ("user".equals(reason)) {
            pushState.setUserFailed(false, resolver.parseDisplayName(framework));
        }

        cancelForegroundNotification();
        stopForeground(STOP_FOREGROUND_REMOVE);

        Logger.notice(TAG, "stopForeground(onFailedToReceiveInviteAfterPush)");
    }


	/**
	 * Writes to the framework only when the stored value differs from the current one. A
	 * FrameworkException or NullPointerException, such as from a missing framework, is logged and
	 * not rethrown.
	 */
	private void setBoolConfig(String label, int mask){
		try {
			boolean value = settings.getBoolean(label, mask);
			if (value != getFramework().isEnabledFor(label, mask)) {
				getFramework().setFlagFor(label, mask, value);
			}
		} catch (FrameworkException | NullPointerException e) {
			Logger.error(TAG, "Failed to set bool config", e);
		}
	}

	/**
	 * The policy is configured once, with the framework that is current at its first use.
	 */
	private boolean isRecoverableError(int statusCode){
		if(errorPolicy==null){
			errorPolicy = (RetryPolicy) ObjectCache.get(13);
			errorPolicy.setConfig(getFramework());
		}
		return errorPolicy.isRetryAllowed(statusCode);
	}

	@Override
	protected void onIdleTimerExpired(int timerType) {
		switch (timerType){
			case 1:
				if (Logger.isDebugEnabled()) Logger.debug(TAG, "invite_wait_timer expired");
				if (isPushServiceEnabled()) {
					if (isSmartPbxMode()) {
						AsyncTaskRunner.execute(this::clearPushState);
					} else {
						NotificationUtil.onMissedCall(this);
					}

					if (hasPushReason()) onPushRegistrationFailed("push");
				}
				break;
		}
	}

	protected void notifyPushCallEnded() {
		PushCallUtils.sendWithTiming(this, SystemEvent.CALL_ENDED.name());
	}

	/**
	 * isForeground really means "use the initial notice". With no last notice it stays true. With
	 * a last notice it is true only when the network state is 1, the last icon is idle or standby,
	 * and push is on. Example: a last notice with any other icon is reused, while in the matching
	 * case getSmsState replaces it.
	 */
	protected void startForegroundForCommand() {
        boolean isForeground = true;

        ServiceNotice serviceNotice = getLastNotify();
        if (serviceNotice != null) {
            final boolean requiresUpdate = serviceNotice.getIcon() == ResourceRegistry.Kinds.idle() ||
                    serviceNotice.getIcon() == ResourceRegistry.Kinds.standby();
            final boolean hasConnected = getNetworkState() == 1 &&
                    requiresUpdate &&
                    isPushServiceEnabled();
            isForeground = hasConnected;
        }

        if (isForeground) {
            serviceNotice = getImsConfig().getSmsState();
        }

        Logger.notice(TAG, "startForeground(onStartCommand) ticker: " + serviceNotice.getTicker()
                + " useInitialNotification: " + isForeground);

        startForeground(getNotificationId(), buildNotification(serviceNotice));
    }

	@Override
    protected void onStartHook(ims.info.ImsFramework info) {
    }

	/**
     * Stops the foreground state unless the service still has to stay in the foreground.
     */
    private Runnable stopForegroundTask = new Runnable() {
        @Override
        public void run() {
            if (!shouldKeepForeground()) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                Logger.notice(TAG, "stopForegroundCompat().");
            }
        }
    };

    /**
     * It remove existed task and set new task with delay.
     */
    protected void scheduleForegroundStop() {
        // Removing the pending task first merges repeated calls, so only one check runs, 1000 ms
        // after the latest call.
        mainHandler.removeCallbacks(stopForegroundTask);
        mainHandler.postDelayed(stopForegroundTask, 1000L);
    }

	// In push mode without an active push call, the foreground is kept only while a start command is pending
	protected boolean shouldKeepForeground() {
		if (isPushServiceEnabled() && !isPushCallActive()) {
			ImsServiceHandlerThread queue = messageHandler;
			ServiceEvent event = ServiceEvent.ON_START_COMMAND;
			// Counting both queued and in-progress ON_START_COMMAND events keeps the foreground
			// while start handling runs past the one-second delay.
			if (!queue.hasMessages(event) && !queue.isHandling(event)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized RecoveryTimer computeRecoveryTimer(ErrorInfo errorInfo, boolean isRetryMode) {
		if (shouldUseRecoveryTimer(errorInfo)) {
			return new RecoveryTimer(0, -1);
		}

		int mode = retryTimer.getRetryMode();
		long deadline = retryTimer.getRetryDeadline();
		long now = System.currentTimeMillis();
		// 残タイマーを利用する場合
		if (deadline > now && mode != 0) {
			Logger.info(TAG, "start remaining retry timer. mode=[" + mode
					+ "]" + ", duration=[" + (deadline-now) + "](msec)");
			return new RecoveryTimer(mode, deadline);
		}

		// A null error becomes type -99, so it takes the mode-2 branch below.
		if (errorInfo == null) {
			errorInfo = new ErrorInfo(null, -99);
		}
		// The timer mode is updated from the error before a branch records its response.
		retryTimer.updateTimerXMode(errorInfo);

		switch (errorInfo.getType()) {
			case -99:
			case -8:
			case -7:
			case -5:
			case -4:
			case -3:
			case -2:
				retryTimer.onRetryResponse(2, -1);
				return new RecoveryTimer(2, retryTimer.getRetryDeadline());
			case -1:
				SipResponse resp = errorInfo.getResource();
				if (isRetryMode) { // リトライ時のみ有効
					RetryAfterHeader retryAfterHdr = (RetryAfterHeader) resp.getFirstHeader(65605);
					if (retryAfterHdr != null) {
						// The delta is in seconds; zero or a negative value falls through to the
						// policy check. Example: 120 gives mode 1 with retryTimer's new deadline.
						long retryAfterTime = retryAfterHdr.getDeltaSeconds();
						if (retryAfterTime > 0) {
							Logger.debug(TAG, "use recovery timer=[" + retryAfterTime
									+ "](sec) of retry-after");
							retryTimer.onRetryResponse(1, retryAfterTime);
							return new RecoveryTimer(1, retryTimer.getRetryDeadline());
						}
					}
				}

				if (isRecoverableError(resp.getStatusCode())) {
					retryTimer.onRetryResponse(2, -1);
					return new RecoveryTimer(2, retryTimer.getRetryDeadline());
				}

				return new RecoveryTimer(0, -1);
			default:
				Logger.debug(TAG, "use recovery timer=[-1] for fatal error");
				return new RecoveryTimer(0, -1);
		}
	}

	/**
	 * A true result makes computeRecoveryTimer return (0, -1) at once. A null error gives false,
	 * and only type -1 with a status the policy rejects, or type -6, gives true.
	 */
	private boolean shouldUseRecoveryTimer(ErrorInfo errorInfo) {
        if (errorInfo==null) return false;

        String message = null;
        if (errorInfo.getType() == -1) {
            SipResponse resp = errorInfo.getResource();

            if (!isRecoverableError(resp.getStatusCode())) {
                message = "use recovery timer=[-1] for " + resp.getStatusCode() + " error";
            }
        } else if (errorInfo.getType() == -6) {
            message = "use recovery timer=[-1] for fatal error";
        }

        if (message != null) {
            Logger.debug(TAG, message);
            return true;
        } else {
            return false;
        }
    }


	@Override
	protected void cancelNotifications() {
		if(isSmartPbxMode()){
			if(notificationManager!=null){
				if(isToastOnRestart()){
					notificationManager.cancelAll();
				}else{
					StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
					if (notifications!=null) {
						for(StatusBarNotification sbn:notifications){
							if(sbn==null)continue;
							String tag = sbn.getTag();
							if(!"missed_incoming".equals(tag)){
								notificationManager.cancel(tag,sbn.getId());
							}
						}
					}
				}
			}
		}else{
			super.cancelNotifications();
		}
	}

	@Override
	protected void postNotification(int id, Notification notification) {
		if(Logger.isDebugEnabled())Logger.debug(TAG, "ticker=[" + notification.tickerText + "]");
        if (isPushServiceEnabled()) {
            isFeatureEnabled();

            if (!isPushCallActive() || hasActiveDialogs()) {
                return;
            }
        } else {
            boolean isPreRegistering = isVoipConnected();
            boolean isRegistering = isRegisteringNotification(notification);

            Logger.debug(TAG, "showNotification:: " +
                    "preRegistering=[" + isPreRegistering + "], " +
                    "registering=[" + isRegistering + "]");

            if (isPreRegistering != isRegistering) {
                setVoipConnected(isRegistering);

                Intent intent = new Intent(VoipSettings.ACTION_NOTIFICATION_CHANGED);
                intent.putExtra("notification", notification);
                intent.putExtra("registering", isRegistering);
                sendBroadcast(intent);
            }
        }

        super.postNotification(id, notification);
	}

	@Override
	protected void onPushDialogStarted() {
		CallServiceResolver callService = (CallServiceResolver) ObjectCache.get(2);
		Notification notification = callService.buildNotification(this,null, null);
		startForeground(4097, notification);

		Logger.notice(TAG, "startForeground(OnOnline)");
	}

	@Override
	protected Notification buildNotification(ServiceNotice serviceNotice) {
        return (serviceNotice != null)
                ? super.buildNotification(serviceNotice)
                : NotificationHelper.createServiceNotification(this);
    }

	@Override
	public long getRetryInterval() {
		if(((EnablerControl)getFramework().getBus()).isConnected("spitz.call")){
			return getFixedDelay();
		}
		int minValue = getMinDelay();
		int diff = getMaxDelay()-minValue;
		if(diff<=0)return minValue;
		int val = minValue + random.nextInt(diff);
		return val;
	}

	public String lookupString(String key) {
		return BaseComApplication.lookupString(key);
	}

	@Override
	public void onDialogState(DialogMessage session) {
		super.onDialogState(session);

		handleDialogState(session);

		if (session.getState() == 0) {
			 ((CallServiceResolver) ObjectCache.get(2))
					 .sendPhoneState(this, false);
		}
	}

	public boolean lookupFlag(String key) {
		return BaseComApplication.lookupFlag(key);
	}

	/**
	 * A state 0 without an earlier state 2 does nothing, and states other than 0 and 2 are
	 * ignored.
	 */
	private void handleDialogState(DialogMessage dialog) {
        switch (dialog.getState()) {
            case 2:
                pushDialogActive = true;
                break;
            case 0:
                if (pushDialogActive) {
                    pushDialogActive = false;

                    if (isPushServiceEnabled()) {
                        Logger.debug(TAG, "Push call dialog ended");
                        notifyPushCallEnded();
                    }

                    onPushDialogEnded();
                }
                break;
        }
    }

	/**
	 * Empty hook for subclasses, called only when a tracked push dialog ends.
	 */
	public void onPushDialogEnded() {}

	@Override
	protected void onStateReceived(Context context, Intent intent) {
		super.onStateReceived(context, intent);
		String action = intent != null ? intent.getAction() : null;

		if (VoipSettings.ACTION_STATE_CHANGED.equals(action)) {
			Notification notification = IntentExtras.getParcelable(intent,
							"notification", Notification.class);
			stopForeground(STOP_FOREGROUND_REMOVE);
			startForeground(getNotificationId(), notification);
			return;
		}

		if (ImsActions.ACTION_INCOMING_NOTIFICATION.equals(action)) {
			Notification notification = IntentExtras.getParcelable(intent,
							"extra.incoming_notification", Notification.class);
			startIncomingForeground(notification);
			return;
		}

		if (ImsActions.ACTION_CANCEL_INCOMING_NOTIFICATION.equals(action)) {
			restoreForegroundState();
			return;
		}
	}

	@Override
	protected int getIdleTimeoutSeconds(int timerType) {
        switch (timerType) {
            case 10000:
                return new ImsSettingsHandler(this)
                        .getIntResource(ResourceRegistry.StringIds.getResourceId(), 3);
            default:
                return super.getIdleTimeoutSeconds(timerType);
        }
    }

	@Override
	public void initFramework() {
		Logger.debug(TAG, "onCreateProcess: start");
		config = (PrefKeys) ObjectCache.get(11);
		pushState = (ImsController) ObjectCache.get(12);
		super.initFramework();
		getFramework().setCurrentHandler(ImsConstants.LABEL,config);
		pushState.stop();
		settingsObserver2 = new SettingsObserver(new Handler(Looper.myLooper()));
		SettingsDatabase.registerObserver(this,SettingsContract.CONTENT_URI,settingsObserver2);
		retryTimer = new RetryTimerManager(getFramework(), this);
		if(!isSmartPbxMode()){
			NotificationUtil.showMissedCountNotification(this);
		}
		if (isPushServiceEnabled() && isFeatureEnabled()) {
			Logger.debug(TAG,"Invisible notification");
		}
		scheduleForegroundStop();
		Logger.debug(TAG, "onCreateProcess: end");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForegroundForCommand();
		int result = super.onStartCommand(intent, flags, startId);
		scheduleForegroundStop();
		return result;
	}

	@Override
	public int onStartProcess(final Intent intent, int flags, int startId) {
		Logger.notice(TAG, "onStartProcess isOnPushCall: " + isPushCallActive());

		if (isSmartPbxMode() && initialStartPending) {
			ArrayList<CallLogRecord> exceptedRecords = null;

			if (intent != null) {
				String reason = intent.getStringExtra("cause");
				long pushTime = intent.getLongExtra("push_time", 0);

				if ("push".equals(reason) && pushTime > 0) {
					exceptedRecords = NotificationUtil.getMissedCallRecordsExcept(this, pushTime);
				}
			}

			NotificationUtil.restoreMissedNotifications(this, exceptedRecords);
			initialStartPending = false;
		}

		final int result = super.onStartProcess(intent, flags, startId);

		scheduleForegroundStop();

		return result;
	}

	@Override
	public void onCreate() {
		Logger.info(TAG,"onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// retryTimer and the observer were both set in initFramework, so they are released here
		// after super.
		super.onDestroy();
		retryTimer.release();
		SettingsDatabase.unregisterObserver(this,settingsObserver2);
	}

	@Override
	protected void onInviteStarted() {
		checkAndRemoveDeadBus("spitz.call");
	}

	@Override
	protected void onInviteCleared() {
        boolean isVoipEnablerConnected = isVoipEnablerSupported();
        boolean isAliveVoipEnabler = tryNotifyBus("spitz.call");
        boolean existsActiveDialog = hasActiveDialogs();
        Logger.debug(TAG, "onInviteTransactionEnd isVoipEnablerConnected: " + isVoipEnablerConnected
                + " isAliveVoipEnabler: " + isAliveVoipEnabler
                + " existsActiveDialog: " + existsActiveDialog);
        if (!isAliveVoipEnabler && existsActiveDialog) {
            clearActiveDialogs();
        }
        if (!isAliveVoipEnabler) {
            ((CallServiceResolver) ObjectCache.get(2))
                    .sendPhoneState(this, false);
        }
    }

	@Override
	protected void registerExtraActions(IntentFilter filter) {
		super.registerExtraActions(filter);
		filter.addAction(VoipSettings.ACTION_STATE_CHANGED);
		filter.addAction(ImsActions.ACTION_INCOMING_NOTIFICATION);
		filter.addAction(ImsActions.ACTION_CANCEL_INCOMING_NOTIFICATION);
	}

	@Override
	protected void onReceiveErrorHook(ErrorInfo errorInfo) {
		super.onReceiveErrorHook(errorInfo);

		if (isVoipEnablerSupported() && hasActiveDialogs() && errorInfo!=null) {
            int type = errorInfo.getType();

            boolean isClosedTls = (type == -9) ||
                    (type == -8) ||
                    (type == -2);

            if (isClosedTls) {
                ImsFramework framework = getFramework();
                CallServiceResolver callService = (CallServiceResolver) ObjectCache.get(2);
                BaseComApplication baseApplication = (BaseComApplication) getApplicationContext();
                PushStateStore pushState = baseApplication.getPushStateStore();
                pushState.recordEvent("tls_close", callService.parseDisplayName(framework));
            }
        }
	}

	@Override
    protected void onNetworkConnected(NetworkState networkState) {
        super.onNetworkConnected(networkState);

        if (isVoipEnablerSupported() && hasActiveDialogs() && networkState != null) {
            final BaseComApplication baseApplication = (BaseComApplication) getApplicationContext();
            final PushStateStore pushState = baseApplication.getPushStateStore();
            pushState.recordEvent("handover", networkState.getProperty("type-name"));
        }
    }

    @Override
    protected void onNetworkDisconnected(NetworkState networkState) {
        super.onNetworkDisconnected(networkState);
        if (isVoipEnablerSupported() && hasActiveDialogs() && networkState != null) {
            final BaseComApplication baseApplication = (BaseComApplication) getApplicationContext();
            final PushStateStore pushState = baseApplication.getPushStateStore();
            pushState.recordEvent("disconnected", networkState.getProperty("type-name"));
        }
    }

    /**
     * These delay getters read config, which initFramework sets, and getRetryInterval combines
     * them.
     */
    public int getMinDelay() {
        return config.getInt(PrefKeys.MIN_DELAY);
    }

    private int getFixedDelay() {
        return config.getInt(PrefKeys.FIXED_DELAY);
    }

    private int getMaxDelay() {
        return config.getInt(PrefKeys.MAX_DELAY);
    }

	@Override
	protected String getIdleTimerName(int timerType) {
		switch (timerType) {
			case 1:
				return "invite_wait_timer";
			default:
				return super.getIdleTimerName(timerType);
		}
	}

	/**
	 * A DEVICE_BUSY rejection reports the push call's end in push mode but leaves pushDialogActive
	 * unchanged.
	 */
	public void onCallRejected(RejectCause cause) {
		if (Logger.isDebugEnabled()) Logger.debug(TAG, "onCallRejected,cause=[" + cause + "]");

		switch (cause) {
			case DEVICE_BUSY:
				if (isPushServiceEnabled()) {
					Logger.debug(TAG, "Push call dialog ended: onCallRejected,cause=[DEVICE_BUSY]");
					notifyPushCallEnded();
				}
				break;
		}
	}

	/**
	 * Empty hook, called from onFrameworkNotice when REGISTER gets a 403.
	 */
	protected void onRegisterForbidden() {}

	@Override
	public void onFrameworkNotice(FrameworkNotice result) {
		super.onFrameworkNotice(result);

		switch (result.getType()) {
		case 2:
		case 3:
			ErrorInfo errorInfo = result.getError();
			if (errorInfo != null && errorInfo.getType() == -1
					&& 403 == errorInfo.getResource().getStatusCode()) {
				if (Logger.isDebugEnabled()) {
					Logger.debug(TAG, "403/REGISTER received,error=[" + errorInfo + "]");
				}
				onRegisterForbidden();
			}
			break;
		}
	}

	@Override
    protected void onPushTimeout() {
        super.onPushTimeout();

        if (isPushServiceEnabled() && !hasActiveDialogs() && hasPushReason() && !isRecoveryIdleTimerActive()) {
            Logger.info(TAG, "onPushCallTimerExpired: no register");
            onPushRegistrationFailed(getPushReason());
        }
    }

	

}
