/*
 * Runs the phone service process on top of BasicIpphonePugService, adding the contract (OSS)
 * "timing A" exchange, a log-recording timeout, test-call tracking and a self-restart when the app
 * task is removed. initFramework starts a "timing-a" HandlerThread with an OssController and a
 * receiver for three OSS timing broadcasts; handleTimingA is the only place that calls doTask, and
 * it sets a pending flag instead while a call or test call is active. onStartProcess filters start
 * intents: alarm intents go straight to the base, OSS send intents run timing A and return without
 * the base, and an uncontracted start shows a non-member notification instead. Task removal waits
 * for active dialogs to end, then finishes the service and arms an alarm that starts it again.
 */
package com.garrebex.voip.android.com050plus.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.ConfirmPermissionActivity;
import com.garrebex.voip.android.com050plus.client.MainActivityStarter;
import com.garrebex.voip.android.com050plus.setting.LogEnableReceiver;
import com.garrebex.voip.android.com050plus.setting.OtherSettingActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallActivity;
import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.core.service.BasicIpphonePugService;

import app.jaltatix.ConfigKeys;
import app.jaltatix.ImsServiceResolver;
import app.device.ObjectCache;
import app.logging.LogManager;
import app.notification.NotificationHelper;
import app.phone.PhoneServiceConfig;
import app.crash.CrashHandler;
import app.util.DeviceProfile;
import app.util.Logger;
import app.voip.bridge.ImsSettingsHandler;
import app.voip.bridge.IntentActions;
import app.oss.OssHttpException;
import ims.info.ImsFramework;
import ims.settings.ConfigUtils;
import ims.settings.SettingsDatabase;
import oss.OssUtil;
import oss.VersionCheckUtil;
import app.state.PushStateStore;
import sip.core2.DialogMessage;

import java.util.Map;

/**
 * IpphoneServiceクラス（リモート用）
 *
 */
public class IpphoneService extends BasicIpphonePugService
        implements IpphoneServiceContract {

    static {
        // Runs once when the class loads, so the log tag, level and DNS property are set before
        // onCreate or any static use.
        Logger.setTag("050Service");
        Logger.setLevel(10);
        // DNSサーバーのネガティブキャッシュは使わない
        System.setProperty("networkaddress.cache.negative.ttl", "0");
    }

    private static final String TAG = "IpphoneService";

    // 通話中フラグ初期値(false:待ち受け状態)
    private boolean onCalling = false;
    // テスト通話中フラグ初期値(false:待ち受け状態)
    private boolean onTestCalling = false;

    /**
     * Handles the log-recording timeout: when the base binder is a PugServiceBinder it stops
     * recording and deletes the log files. Registered in onCreate and unregistered in onDestroy;
     * exceptions from either step are logged and not rethrown.
     */
    private BroadcastReceiver logEnableReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.v(TAG, "onReceive: action=["+intent.getAction()+"]");
            if (LogEnableReceiver.ACTION_ENABLE_TIMEOUT.equals(intent.getAction())
                    && getBinder() instanceof PugServiceBinder) {
                PugServiceBinder pugBinder = (PugServiceBinder)getBinder();
                try {
                    // Shutdown happens only while busy; the log files are deleted either way.
                    if (pugBinder.isBusy()) {
                        // 録画を終了
                        pugBinder.shutdown();
                    }
                    // ログを削除
                    LogManager.deleteLogFiles(context, new ImsSettingsHandler(context));
                } catch (Exception e) {
                    Logger.error(TAG, "Stop recording failed", e);
                }
            }
        }
        
    };

    /**
     * Set by handleTaskRemoved when no removal is pending; onDestroy reads it to arm a 500 ms
     * restart and clears it, and onStartCommand reads it for the restart intent.
     */
    private boolean restartOnTaskRemoved;
    /**
     * True while a task removal waits for the active dialogs to end; onDialogState clears it and
     * runs the removal.
     */
    private boolean taskRemovedPending = false;
    /**
     * Built in handleTaskRemoved; setRestartServiceAlarm wraps it, and each call path reaches that
     * method only after handleTaskRemoved has set it in this instance.
     */
    private Intent restartIntent;

    /**
     * Installs the crash handler rather than any notification, taking folder, prefix, suffix and
     * maximum file count from string resources. Integer.valueOf throws NumberFormatException if
     * the max-files resource is not a number, which aborts initFramework.
     */
    private void initNotification() {
        ImsSettingsHandler settings = new ImsSettingsHandler(this);

        CrashHandler.ReportConfigBuilder config = new CrashHandler.ReportConfigBuilder();
        config.setFolder(settings
                .getStringResource(R.string.defval_crash_folder))
                .setPrefix(settings.getStringResource(R.string.defval_crash_prefix))
                .setSuffix(settings.getStringResource(R.string.defval_crash_suffix))
                .setMaxFiles(Integer.valueOf(settings.getStringResource(R.string.defval_crash_max_files)));
        CrashHandler.install(this, config.build());
    }

    @Override
    protected void onStartHook(ImsFramework imsFramework) {
        // noop
    }

    @Override
    protected void bootIms() {
        // The ready broadcast is sent only after the base has booted IMS.
        super.bootIms();
        Logger.d(TAG, "bootIms: Ready to start");
        Intent intent = new Intent(MainActivityStarter.ACTION_READY_TO_START);
        sendBroadcast(intent);
    }

    /**
     * Lets the base decide only after two checks pass: the config must be enabled, and without a
     * scheduled alarm the elapsed time since the first-seen time must stay below getLastSeenTime,
     * used as the timeout. Example: start 0, timeout 3600000, now 1000000 gives diff 1000000, so
     * the alarm is set for the remaining 2600000 ms; at now 4000000 the diff reaches the timeout
     * and logging is disabled, cleared and reported, returning false.
     */
    @Override
    protected boolean isPugReady() {
        Logger.v(TAG, "isLogRecorded:");
        PhoneServiceConfig config = new PhoneServiceConfig(this);
        if (!config.isEnabled()) {
            Logger.v(TAG, "Disabled log.");
            return false;
        }
        if (LogEnableReceiver.isAlarmScheduled(this)) {
            Logger.v(TAG, "Alarm is exists.");
        } else {
            long currentTime = System.currentTimeMillis();
            long startTime = config.getFirstSeenTime();
            long timeout = config.getLastSeenTime();
            long diff = currentTime - startTime;
            if (diff >= timeout) {
                Logger.v(TAG, "Timeout log.");
                config.setEnabled(false);
                config.setLoggingEnabled(false);
                config.clearLogs();
                LogEnableReceiver.showNotification(this, R.string.com0613_toast_disable);
                return false;
            }
            Logger.v(TAG, "Reset alarm.");
            LogEnableReceiver.setAlarm(this, timeout - diff);
        }

        return super.isPugReady();
    }
    
    @Override
    public void onDialogState(final DialogMessage message){
    	super.onDialogState(message);
        // 通話終了後、保留していたタスク削除処理を遅らせて実行する
    	if (!hasActiveDialogs() && taskRemovedPending) {
    		taskRemovedPending = false;
    		getHandler().postDelayed(new Runnable() {
                public void run() {
                    handleTaskRemoved();					
                }
    		}, 2000);
    	}
    }

    /**
     * Set true in TimingACallback.onStart and false in onFinished; read by shouldKeepForeground.
     */
    private boolean timingAInProgress;

    @Override
    protected boolean shouldKeepForeground() {
        // タイミングA中は処理中とみなす
        if (timingAInProgress) {
            return true;
        }
        // Outside a timing A run the base decides alone.
        return super.shouldKeepForeground();
    }

    @Override
    public void initFramework() {
        Logger.v(TAG, "onCreateProcess: start");
        // Order matters: the controller and looper must exist before the receiver is registered,
        // because TimingAReceiver calls getOssController, and onCreateProcessDone is set last
        // because onTaskRemoved and onStartCommand test it.
        super.initFramework();

        initNotification();

        // OSS
        HandlerThread thread = new HandlerThread("timing-a");
        thread.start();

        // Get the HandlerThread's Looper and use it for our OssController
        timingLooper = thread.getLooper();
        // The controller gets the timing-a thread's looper; that thread lives until onDestroy
        // quits the looper.
        ossController = new OssController(this, timingLooper);

        // Listen for sendTimingA
        timingAReceiver = new TimingAReceiver();
        registerReceiver(timingAReceiver, buildTimingAFilter());
        onCreateProcessDone = true;

        // 初回タイミングAが未送信の場合に、タイミングAの実行処理を呼び出す。
        if (OssUtil.isContractedState(this) && !OssUtil.isOssConnected(this)) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    handleTimingA();
                }
            });
        }

        // バージョンチェック
        Logger.v(TAG, "Version check: enabled=["+VersionCheckUtil.isEnabled(this)+"]");
        // onDestroy cancels the check under the same enabled test.
        if ( VersionCheckUtil.isEnabled(this) ) {
            VersionChecker.startLaunchCheck(this);
        }

        Logger.v(TAG, "onCreateProcess: end");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Both the remote-bind action and the OSS send action get remoteBinder; any other action,
        // including a null one, gets the base binder.
        if (REMOTE_BIND.equals(intent.getAction())
                || ConfigKeys.ossSendTimingKey.equals(intent.getAction())) {
            return remoteBinder;
        }
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        Logger.d("050plus", buildDeviceInfo());
        Logger.d(TAG, "onCreate");

        ObjectCache.put(1,
                new ImsServiceResolver(this));

        // Both receivers registered below are paired with unregisterReceiver calls in onDestroy.
        super.onCreate();

        // ログ記録ON/OFF
        registerReceiver(logEnableReceiver, new IntentFilter(LogEnableReceiver.ACTION_ENABLE_TIMEOUT));
        registerReceiver(testCallReceiver, new IntentFilter(TestCallActivity.ACTION_TEST_CALL));
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");

        // バージョンチェック
        if ( VersionCheckUtil.isEnabled(this) ) {
            VersionChecker.cancelVersionCheck(this);
        }

        // ログ記録ON/OFF
        unregisterReceiver(logEnableReceiver);
        unregisterReceiver(testCallReceiver);
        if (timingAReceiver != null) {
            unregisterReceiver(timingAReceiver);
            timingAReceiver = null;
        }
        // The controller is null when initFramework never ran.
        if (getOssController() != null) {
            getOssController().terminate();
        }
        if (timingLooper != null) {
            timingLooper.quit();
        }

        // The alarm reuses the same PendingIntent, so this 500 ms alarm replaces the 10 s one
        // armed in handleTaskRemoved.
        if (restartOnTaskRemoved) {
            setRestartServiceAlarm(500);
            restartOnTaskRemoved = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent!=null) {
    		Logger.v(TAG, "onStartCommand: action=["+intent.getAction()+"], flags=["+flags+"], startId=["+startId+"]");
    		// A push start turns on the settings cache and drops non-readonly entries so this
    		// start reads fresh values; haltIms turns the cache off again.
    		if ("push".equals(intent.getStringExtra("cause"))) {
    	        // IMS設定キャッシュ
    	        setCacheEnabled(true);
    	        // キャッシュをクリア
    	        SettingsDatabase.clearNonReadonlyCache();
    	    }
    		else if (intent.hasExtra("EXTAR_TASK_REMOVED_RESTART")) {
                // Still true only when this instance handled the removal and has not reached
                // onDestroy yet; the alarm is re-armed for 10 s and the base is skipped.
                if (restartOnTaskRemoved) {
                    // Restart after 10 sec
                    setRestartServiceAlarm(10000);
                    return Service.START_REDELIVER_INTENT;
                }
            }
    		else if (IntentActions.quickDownServiceAction
    					.equals(intent.getAction())
    					&& intent.getBooleanExtra("EXTRA_TASK_REMOVED", false)
    					&& !onCreateProcessDone) {
    			// Ignore duplicated intent received before onCreateProcess done.
                Logger.w(TAG, "onStartCommand: Ignore quick down intent (TaskRemoved). Because onCreateProcess is on-going.");
                // Returns before the base, so this quick-down intent has no effect.
                return Service.START_REDELIVER_INTENT;
    		}
    	}
    	else {
    		Logger.v(TAG, "onStartCommand: intent=null, flags=["+flags+"], startId=["+startId+"]");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 通話中の場合は通話終了後まで処理を保留する
        taskRemovedPending = hasActiveDialogs();
        Logger.d(TAG, "onTaskRemoved: rootIntent="+rootIntent+" onCreateProcessDone: "+onCreateProcessDone+" isPendingTaskRemovedAction: "+taskRemovedPending);
        // Before initFramework has finished, task removal is ignored.
        if (!onCreateProcessDone) {
            return;
        }
        if (taskRemovedPending) {
            return;
        }
        handleTaskRemoved();
    }

    @Override
    public void setPushWakeRestarting(boolean needClear) {
        // After the base, settings are reloaded and applied on the application's service
        // component, then checked; both casts need the application to be a BaseComApplication or
        // they throw ClassCastException.
        super.setPushWakeRestarting(needClear);

        ((BaseComApplication)getApplicationContext())
                .getServiceComponent().reloadSettings();
        ((BaseComApplication)getApplication()).getServiceComponent().applySettings(this, needClear);
        OtherSettingActivity.checkValidServiceSettings(this);
       
        // 設定登録状態で端末登録状態を更新
        PushStateStore.setPushCallEnabledState(this, PushCallUtils.isPushCallEnabled(this));
    }

    @Override
    protected void haltIms() {
        super.haltIms();

        // IMS設定キャッシュ
        if (isCacheEnabled()) {
            // キャッシュをクリア
            SettingsDatabase.clearNonReadonlyCache();
            setCacheEnabled(false);
        }
    }

    @Override
    public int onStartProcess(final Intent intent, final int flags, final int startId) {
        Logger.v(TAG, "onStartProcess: start");

        String action;
        // A null intent, as after a sticky restart, is treated as the plain start action.
        if (intent!=null) {
            action = intent.getAction();
        }
        else {
            action = IntentActions.startServiceAction;
        }
        // Alarm intents skip AppInit and all OSS handling.
        if ( IntentActions.alarmAction.equals(action) ) {
            return super.onStartProcess(intent,flags,startId);
        }

        AppInit.init();

        ContractState contractState = OssUtil.getContractState(IpphoneService.this);
        Logger.d(TAG, "onStartProcess: action=["+action+"], contractState=["+contractState+"]");

        // OSSフラグがOFFの場合は、そのまま処理続行。
        if (!OssUtil.isOssUsed(this) ) {
            Logger.i(TAG, "onStartProcess: useOss is OFF.");
        }
        else {
            // Shutdown cancels the OSS timers but still goes on to the base.
            if ( IntentActions.shutdownServiceAction.equals(action) ) {
                // OSSタイマーをキャンセル
                getOssController().terminate();
            }
            else if (ConfigKeys.ossSendTimingKey.equals(action)) {
                // Timing A runs only when contracted or authorized; the foreground stop is
                // scheduled either way and the base is skipped.
                if (OssUtil.isContractedOrAuthorized(contractState)) {
                    handleTimingA();
                }
                else {
                    Logger.d(TAG, "onStartProcess: Do nothing.");
                }

                scheduleForegroundStop();

                return Service.START_STICKY;
            }
            else if ( IntentActions.initServiceAction.equals(action) ||
                    IntentActions.stopServiceAction.equals(action) ||
                    IntentActions.quickStopServiceAction.equals(action) ||
                    IntentActions.quickDownServiceAction.equals(action) ||
                    IntentActions.restartServiceAction.equals(action) ) {
                // 基底クラスで処理する
            }
            else if (IntentActions.startServiceAction.equals(action)) {

                // Example: a start action in a non-contracted state shows the non-member
                // notification, sends the ready broadcast and returns START_STICKY, so the base
                // never handles this start.
                if (!OssUtil.isContracted(contractState)) {
                    Logger.d(TAG, "onStartProcess: Show non-member notification.");
                    showNonMemberNotification();
                    sendBroadcast(new Intent(MainActivityStarter.ACTION_READY_TO_START));

                    scheduleForegroundStop();

                    return Service.START_STICKY;

                }
            }

        }

        return super.onStartProcess(intent, flags, startId);
    }

    /**
     * Dispatches the three OSS timing broadcasts: send cancels timer 3 and runs timing A, start
     * schedules a wakeup after the confirm-state timer, stop cancels timer 3. It is registered
     * only after the controller exists.
     */
    private class TimingAReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(TAG, "TimingAReceiver received Intent. action=["+action+"]");

            if (ConfigKeys.ossSendTimingKey.equals(action)) {
                getOssController().cancelTimingATimer3();
                handleTimingA();
            }
            else if (ConfigKeys.ossStartTimingKey.equals(action)) {
                getOssController().scheduleWakeup(OssUtil.getConfirmStateTimer(context));
            }
            else if (ConfigKeys.ossStopTimingKey.equals(action)) {
                getOssController().cancelTimingATimer3();
            }
        }
    }

    /**
     * Builds the restart intent from the IMS config start intent, arms a 10 s alarm and finishes
     * the service; onDestroy shortens the alarm to 500 ms when restartOnTaskRemoved is set.
     */
    private void handleTaskRemoved() {
        Logger.d(TAG, "doTaskRemovedAction");
        if (!taskRemovedPending) {
            // Restart the service from onDestroy.
            restartOnTaskRemoved = true;
        }
        restartIntent = getImsConfig()
                .getStartIntent(this);
        // This extra key must stay identical to the one tested in onStartCommand; the cause
        // "boot_only" does not match that method's "push" branch.
        restartIntent.putExtra("EXTAR_TASK_REMOVED_RESTART", true);
        restartIntent.putExtra("cause", "boot_only");
        // Restart after 10 sec
        setRestartServiceAlarm(10000);
        taskRemovedPending = false;
        setToastOnRestart(false);
        finishService();
        Logger.d(TAG, "doTaskRemovedAction end finish");
    }

    // === timing-a ===
    private OssController ossController;
    /**
     * Looper of the timing-a thread; quitting it in onDestroy ends that thread.
     */
    private Looper timingLooper;
    private BroadcastReceiver timingAReceiver;

    private OssController getOssController() {
        return ossController;
    }

    /**
     * One-line summary of app version, SDK level and model, logged at the start of onCreate.
     */
    private String buildDeviceInfo() {
        StringBuilder info = new  StringBuilder();
        info.append("versionName=[").append(DeviceProfile.getVersionName(this)).append("]");
        info.append(", versionCode=[").append(DeviceProfile.getVersionCode(this)).append("]");
        info.append(", sdk=[").append(DeviceProfile.getSdkVersion()).append("]");
        info.append(", model=[").append(DeviceProfile.getDeviceModel()).append("]");
        return info.toString();
    }

    /**
     * False until initFramework completes and never reset; onTaskRemoved and onStartCommand use
     * it.
     */
    private boolean onCreateProcessDone = false;

    private void setRestartServiceAlarm(final int delay) {
        Logger.d(TAG, "setRestartServiceAlarm delay="+delay);

    	// Request code 1 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call, so a
    	// new alarm replaces the previous one. ELAPSED_REALTIME does not wake the device; example:
    	// delay 10000 fires 10 s after the current elapsedRealtime, or at the next wake.
    	PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    	AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    	alarmService.set(
    	    AlarmManager.ELAPSED_REALTIME, 
    	    SystemClock.elapsedRealtime() + delay, 
    	    restartServicePendingIntent);
    }

    /**
     * Opens ConfirmPermissionActivity as a launcher-style entry when tapped.
     */
    private void showNonMemberNotification() {
        Intent intent =
                new Intent(Intent.ACTION_MAIN, null,
                        this.getApplicationContext(),
                        ConfirmPermissionActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pi =
                PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification nonmember = NotificationHelper.createForegroundNotification(this,
                R.drawable.d_ic_stat_notify_noncontract,
                getString(R.string.notify_tick_nonmember),
                getText(R.string.beagle_title),
                getString(R.string.notify_text_nonmember),
                pi);
        // The ongoing flag keeps the notification from being swiped away; posting with id 1 again
        // updates it instead of adding another.
        nonmember.flags |= Notification.FLAG_ONGOING_EVENT;
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, nonmember);
    }

    /**
     * The three actions must match the branches in TimingAReceiver.
     */
    private IntentFilter buildTimingAFilter() {
        // Register BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConfigKeys.ossStartTimingKey);
        filter.addAction(ConfigKeys.ossSendTimingKey);
        filter.addAction(ConfigKeys.ossStopTimingKey);
        return filter;
    }

    /**
     * Handles one doTask run: it marks timing A in progress for the foreground check, and forwards
     * success or failure to the bound client listener when one is set.
     */
    private class TimingACallback implements OssController.OssListener {
        @Override
        public void onStart() {
            Logger.d(TAG, "onStart TimingA");
            // Set before going foreground so shouldKeepForeground already sees the run in
            // progress.
            timingAInProgress = true;
            startForegroundForCommand();
        }

        @Override
        public void onSuccess(Map<String, Object> info) {
            // クライアントサービスがバインドされている場合に実行
            TimingAListener l = getTimingAListener();
            if (l == null) {
                Logger.d(TAG, "onCompleted. Ignore.");
                return;
            }
            Logger.d(TAG, "onCompleted. Invoke IIpphoneServiceListener.onCompleteTimingA().");
            try {
                // A RemoteException from the client is logged and does not reach the controller.
                l.onTimingACompleted(info);
            } catch (RemoteException e) {
                Logger.e(TAG, "Failed to onCompleteTimingA. ", e);
            }
        }

        @Override
        public void onFailure(OssHttpException e, Map<String, Object> info) {
            // クライアントサービスがバインドされている場合に実行
            TimingAListener l = getTimingAListener();
            if (l == null) {
                Logger.w(TAG, "Failed to onFailedTimingA. But ignore.", e);
                return;
            }
            Logger.w(TAG, "onFailed. Invoke IIpphoneServiceListener.onFailedTimingA(). ", e);
            try {
                // The client receives the interface id and reason as numeric codes, with the info
                // map.
                l.onTimingAFailed(e.getIfId().getCode(),
                        e.getReason().getCode(), info);
            } catch (RemoteException ex) {
                Logger.e(TAG, "Failed to onFailedTimingA().", ex);
            }
        }

        @Override
        public void onFinished() {
            Logger.d(TAG, "onDone TimingA");
            // Cleared before the foreground stop is scheduled, so shouldKeepForeground returns the
            // base result from then on.
            timingAInProgress = false;
            scheduleForegroundStop();
        }
    }

    /**
     * A single slot: add overwrites it and remove clears it, whichever listener is passed.
     */
    private TimingAListener timingAListener;
    private TimingAListener getTimingAListener() {
        return timingAListener;
    }

    private void handleTimingA() {
        // Example: during a call, onCalling is true, so only the pending flag is stored and no
        // request is sent now.
        Logger.d(TAG, "handleTimingA. onCalling=["+onCalling+"], onTestCalling=["+onTestCalling+"]");
        if (!OssUtil.isOssUsed(this)) {
            Logger.v(TAG, "handleTimingA. useOss is OFF. Ignore.");
        }
        else if (onCalling || onTestCalling) {
        	OssUtil.setPendingTimingA(this, true);
        }
        else {
            getOssController().doTask(new TimingACallback());
        }
    }

    private boolean isCacheEnabled() {
        // The caching switch is static state in ConfigUtils, shared by the whole process.
        return ConfigUtils.isCaching();
    }

    private void setCacheEnabled(boolean enable) {
        if (Logger.isDebugEnabled()) {
            Logger.i(TAG, "setCacheEnabled, enable=["+enable+"]");
        }
        ConfigUtils.setCaching(enable);
    }

    /**
     * Callback surface returned from onBind. The calling flag it sets is read by handleTimingA,
     * and the timer methods fall back to the static OssController helpers when the controller is
     * still null because initFramework has not run.
     */
    private final IpphoneRemote.IpphoneRemoteCallback remoteBinder =
            new IpphoneRemote.IpphoneRemoteCallback() {
        @Override
        public void onCallingChanged(boolean calling) {
            Logger.d(TAG, "setOnCalling. onCalling=["+calling+"]");
            // Only stored here; a timing A deferred during the call is not started by this method.
            IpphoneService.this.onCalling = calling;
        }

        @Override
        public void startTimingATimer() {
            Logger.d(TAG, "startTimingATimer");
            OssController ctrl = getOssController();
            if (ctrl != null) {
                ctrl.scheduleWakeup(OssUtil.getConfirmStateTimer(IpphoneService.this));
            }
            else {
                Logger.d(TAG, "startTimingATimer: getOssController() returned null.");
            }
        }

        @Override
        public void sendTimingA() {
            Logger.d(TAG, "sendTimingA");
            OssController ctrl = getOssController();
            if (ctrl != null) {
                ctrl.cancelTimingATimer3();
                handleTimingA();
            }
            else {
                Logger.d(TAG, "sendTimingA: getOssController() returned null.");
                // Without a controller, a scheduled wakeup is cancelled through the static method
                // so it does not fire.
                if (OssController.isWakeupScheduled(IpphoneService.this)) {
                    OssController.cancelTimingATimer2(IpphoneService.this);
                }
            }
        }

        @Override
        public void stopTimingATimer() {
            Logger.d(TAG, "stopTimingATimer");
            OssController ctrl = getOssController();
            if (ctrl != null) {
                ctrl.cancelTimingATimer3();
            }
            else {
                Logger.d(TAG, "stopTimingATimer: getOssController() returned null.");
                if (OssController.isWakeupScheduled(IpphoneService.this)) {
                    OssController.cancelTimingATimer2(IpphoneService.this);
                }
            }
        }

        @Override
        public void addTimingAListener(TimingAListener l) {
            Logger.d(TAG, "addTimingAListener");
            timingAListener = l;
        }

        @Override
        public void removeTimingAListener(TimingAListener lastL) {
            Logger.d(TAG, "removeTimingAListener");
            // Clears the slot even when lastL is not the stored listener.
            timingAListener = null;
        }

        @Override
        public void removeHttpClient() {
            // Only logs; nothing is removed here.
            Logger.d(TAG, "removeHttpClient");
        }
    };

    /**
     * Read by handleTimingA with onCalling to defer timing A.
     */
    private void setOnTestCalling(boolean testCalling) {
        Logger.d(TAG, "setOnTestCalling. onTestCalling=["+testCalling+"]");
        this.onTestCalling = testCalling;
    }

    private BroadcastReceiver testCallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(TAG, "TestCallReceiver received Intent. action=["+action+"]");

            if(TestCallActivity.ACTION_TEST_CALL.equals(action)){
                // A missing extra counts as false and ends the test-call state.
                boolean testCalling = intent.getBooleanExtra(TestCallActivity.EXTRA_TEST_CALLING, false);
                setOnTestCalling(testCalling);
            }
        }
    };

}
