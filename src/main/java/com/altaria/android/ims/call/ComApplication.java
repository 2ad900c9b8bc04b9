/*
 * Application class that splits startup by process. The static block sets the device environment,
 * logging tag and settings keys once, when the class loads. onCreate then caches setting items in
 * the service process, or, in the UI process, hands an initial settings task to AsyncTaskRunner
 * and starts a calling-state monitor and a network monitor. Both processes install the crash
 * handler, load the log level and register settingsObserver on the log level item's Uri, so later
 * changes reload the level. initResolvers fills the ObjectCache slots that initSettings reads
 * back, and onTerminate stops the monitors and unregisters the observer.
 */
package com.altaria.android.ims.call;

import app.voip.bridge.ImsSettingsHandler;
import app.call.CallingStateMonitor;
import app.call.PhoneNumberTariff;
import app.jaltatix.CallServiceResolver;
import app.notification.ResourceProvider;
import app.jaltatix.CoreConfig;
import app.jaltatix.ImsServiceResolver;
import app.jaltatix.VoIPSettingsAdapter;
import connection.ComConnectionFactory;
import app.crash.CrashHandler;
import app.device.DeviceEnvironment;
import app.device.ObjectCache;
import app.events.SystemEvent;
import app.notification.ResourceRegistry;
import app.outgoingcall.OutgoingCallUtils;
import app.veldevel.TraceProvider;
import app.phone.PhoneServiceConfig;
import app.prefs.AppSettings;
import app.push2.PushHelper;
import app.register.ServiceRetryPolicy;
import app.sound.SoundEngineSession;
import app.state.PushStateStore;
import app.ui.CallLogActivity;
import app.ui.ContactFragment;
import app.ui.DialerFragment;
import app.util.AsyncTaskRunner;
import app.util.DeviceProfile;
import app.util.LogLevels;
import app.util.Logger;
import util.NetworkState;
import app.util.SecureSettingsUtils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDex;

import com.google.firebase.perf.metrics.Trace;
import com.garrebex.voip.android.com050plus.client.ConfirmPermissionActivity;
import com.garrebex.voip.android.com050plus.service.FCMPushCallService;
import com.garrebex.voip.android.net.ConnectionFactory;
import com.altaria.android.ims.call.client.MainActivity;

import ims.settings.ConfigUtils;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsContract;
import ims.settings.SettingsDatabase;
import ims.ui.ImsConstants;
import ims.ui.ImsController;
import ims.ui.PrefKeys;
import oss.OssUtil;
import pcall.network.NetworkMonitor;

public class ComApplication extends BaseComApplication {
    /**
     * Set once in onCreate from isInServiceProcess; every process-dependent branch in onCreate and
     * the InitialTask start depend on it.
     */
    private static boolean isServiceProcess;
    /**
     * Assigned only in the UI process, so it stays null in the service process; onTerminate checks
     * for null before stopping it.
     */
    private CallingStateMonitor callingStateMonitor;
    /**
     * Created and started only in the UI process, so getSessionManager returns null in the service
     * process.
     */
    private NetworkMonitor sessionManager;

    // Reloads the log level when the watched setting changes.
    private ContentObserver settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

        // The Handler on the main looper makes onChange run on the main thread, so the settings
        // read and Logger.setLevel in refreshAppVersion happen there.
        @Override
        public void onChange(boolean selfChange) {
            Logger.info("ComApplication", "onChange: self=[" + selfChange + "]");
            if (selfChange)
                return;
            refreshAppVersion();
        }
    };

    /**
     * The classes isSupportedFragment accepts; filled in the static block and matched by exact
     * class.
     */
    private static Class<Fragment>[] fragmentClasses;

    static {
        // Runs once when the class loads, before any instance exists, so the environment,
        // ObjectCache slot 10, logging and the settings keys are in place before onCreate.
        DeviceEnvironment.setConfig(
                "com.garrebex.voip.android.com050plus",
                "com.garrebex.voip.android.com050plus.action.",
                "com.garrebex.voip.android.com050plus.provider.",
                "com.garrebex.voip.android.com050plus.permission.",
                "com.altaria.android.ims.call.provider.app_data",
                "com.garrebex.voip.android.com050plus.FileProvider",
                "nttcom-fmc-c");

        ObjectCache.put( 10, new DeviceEnvironment());

        // Initialise the logging system.
        Logger.setTag("050App");
        // A fixed starting level; refreshAppVersion replaces it with the stored setting during
        // onCreate.
        Logger.setLevel(10);

        SettingsDatabase.setSecretKey("SETTINGS_SECRET_KEY_PLACEHOLDER");
        SecureSettingsUtils.initSecretKey("SETTINGS_SECRET_KEY_PLACEHOLDER");

        // A Class<Fragment>[] cannot be created with generic type arguments, so a raw Class array
        // is assigned, which compiles only as an unchecked conversion.
        fragmentClasses = new Class[]{
                ContactFragment.class,
                DialerFragment.class,
                CallLogActivity.class
        };
    }

    /**
     * 指定された文字列リソースを初期値として設定項目をキャッシュする
     */
    private static void putSetting(Context context, String namespace, int key, int strId) {
        // Passes a null fallback, so when the decoded resource is null or empty the item's default
        // string is null.
        putSettingValue(context, namespace, key, strId, null);
    }

    /**
     * 指定されたKey, strId, 初期値で設定項目をキャッシュする
     * strId が負の場合は null をキャッシュする
     */
    private static void putSettingValue(Context context, String namespace, int key, int strId, String defaultValue) {
        // A negative strId, such as the -1 from putSettingByKey, skips item creation and caches
        // null for the key; context is read only when an item is built, so it may be null only in
        // that case.
        boolean hasDefault = strId >= 0;
        ImsSettingsItem item = null;
        if (hasDefault) {
            // A namespace other than these four leaves item null, so null is cached even when
            // strId is valid.
            if ("framework".equals(namespace)) {
                item = createFrameworkItem(context, key, strId, defaultValue);
            } else if ("framework.core".equals(namespace)) {
                item = createFrameworkCoreItem(context, key, strId, defaultValue);
            } else if ("beagle".equals(namespace)) {
                item = createBeagleItem(context, key, strId, defaultValue);
            } else if ("spitz.call".equals(namespace)) {
                item = createCallItem(context, key, strId, defaultValue);
            }
        }
        // Reached on every call, so each key gets a cache entry whether or not an item was built.
        SettingsDatabase.cacheItemWithFlag(namespace, key, item);
    }

    /**
     * framework and framework.core items get the FRAMEWORK key type; beagle and spitz.call items
     * get APPLICATION.
     */
    private static ImsSettingsItem createFrameworkItem(Context context, int key, int strId, String defaultValue) {
        return createItem(context, "framework", SettingsContract.KeyTypes.FRAMEWORK, key, strId, defaultValue);
    }

    private static ImsSettingsItem createFrameworkCoreItem(Context context, int key, int strId, String defaultValue) {
        return createItem(context, "framework.core", SettingsContract.KeyTypes.FRAMEWORK, key, strId, defaultValue);
    }

    private static ImsSettingsItem createBeagleItem(Context context, int key, int strId, String defaultValue) {
        return createItem(context, "beagle", SettingsContract.KeyTypes.APPLICATION, key, strId, defaultValue);
    }

    private static ImsSettingsItem createCallItem(Context context, int key, int strId, String defaultValue) {
        return createItem(context, "spitz.call", SettingsContract.KeyTypes.APPLICATION, key, strId, defaultValue);
    }

    /**
     * A string item whose default is the decoded resource, or defaultValue where the resource is
     * empty (as the log level item in buildSettingEntry).
     */
    private static ImsSettingsItem createItem(Context context, String namespace, int keyType, int key, int strId, String defaultValue) {
        // For example, putSettingValue(context, "framework", 65552, sipPort, "5060") with an empty
        // decoded sipPort resource gives the item the default string 5060.
        String value = SettingsDatabase.decodeValue(context.getString(strId));
        if (value == null || value.isEmpty()) {
            value = defaultValue;
        }
        // The key doubles as the item's name in decimal, so key 65552 gets the name "65552".
        return new ImsSettingsItem.Builder(namespace, keyType, key, Integer.toString(key), 11)
                .setDefaultString(value)
                .build();
    }

    /**
     * 初期値なしで設定項目をキャッシュする
     */
    private static void putSettingByKey(String namespace, int key) {
        // Passing a null context is possible only because strId -1 stops putSettingValue before
        // any item is built.
        putSettingValue(null, namespace, key, -1, null);
    }

    /**
     * NotificationChannelの作成
     */
    private void createNotificationChannels() {

        // プッシュ通知設定
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // ItemGroupの定義の設定
        String groupId = getString(ResourceRegistry.StringIds.notificationGroupId());
        // The group is created before the channels that name it through setGroup.
        mgr.createNotificationChannelGroup(new NotificationChannelGroup(
                groupId, getString(ResourceRegistry.StringIds.notificationGroupName())));

        // ItemChannelの生成

        // 通知バーのみ
        NotificationChannel channel1 = new NotificationChannel(
                getString(ResourceRegistry.StringIds.statusChannelId()),
                getString(ResourceRegistry.StringIds.statusChannelName()),
                // NotificationManager.IMPORTANCE_LOW:
                // ステータスバーは常時出すが、音は鳴らない
                NotificationManager.IMPORTANCE_LOW);
        channel1.setGroup(groupId);
        channel1.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // No launcher badge for status notifications; the sound channel also turns badges off,
        // while the alert channel keeps the default.
        channel1.setShowBadge(false);

        mgr.createNotificationChannel(channel1);

        // LED, バイブ設定専用
        NotificationChannel channel2 = new NotificationChannel(
                getString(ResourceRegistry.StringIds.alertChannelId()),
                getString(ResourceRegistry.StringIds.alertChannelName()),
                NotificationManager.IMPORTANCE_HIGH);
        channel2.setGroup(groupId);
        channel2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // The alert channel keeps lights but setSound(null, null) removes its sound, so its high
        // importance comes without a tone.
        channel2.enableLights(true);
        channel2.setLightColor(Color.GREEN);

        // 通知音は設定しない
        channel2.setSound(null, null);

        mgr.createNotificationChannel(channel2);

        // 通知バー・通知音
        NotificationChannel channel3 = new NotificationChannel(
                getString(ResourceRegistry.StringIds.soundChannelId()),
                getString(ResourceRegistry.StringIds.soundChannelName()),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel3.setGroup(groupId);
        channel3.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // 本ChannelではLED、バイブは対象外
        channel3.setShowBadge(false);

        mgr.createNotificationChannel(channel3);

        // Remove the sound notification channel
        mgr.deleteNotificationChannel("smart-pbx-sound-notification-channel");

        // The push channel is created only on Android 10 or later and only when no channel with
        // that id exists yet; the channel1 variable is reused to hold it.
        if (DeviceProfile.isAndroid10OrLater(this)) {
            NotificationChannel pushChannel = mgr.getNotificationChannel(getString(ResourceRegistry.StringIds.pushChannelId()));
            if (pushChannel == null) {
                channel1 = new NotificationChannel(
                        getString(ResourceRegistry.StringIds.pushChannelId()),
                        getString(ResourceRegistry.StringIds.pushChannelName()),
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel1.setShowBadge(false);
                // Silent like the alert channel, despite its high importance.
                channel1.setSound(null, null);
                mgr.createNotificationChannel(channel1);
            }
        }
    }

    /**
     * Reads slot 2 through SpitzApplication rather than ObjectCache and casts it, so the stored
     * object must be a CallServiceResolver or a ClassCastException follows.
     */
    private CallServiceResolver getActivityTracker() {
        return (CallServiceResolver) SpitzApplication.getObject(2);
    }

    // The Uri of the log level setting item.
    private static Uri getSettingsUri(Context context) {
        // Looks up the log level item (beagle, 1114113); when none is stored, buildSettingEntry
        // creates and saves one, so an item id is always available for the Uri.
        ImsSettingsItem item = SettingsDatabase.getItem(context, "beagle", 1114113);
        if (item == null) {
            item = buildSettingEntry(context);
        }
        return ContentUris.withAppendedId(SettingsContract.CONTENT_URI, item.getId());
    }

    /**
     * ログレベルの設定項目を作成して保存する
     */
    private static ImsSettingsItem buildSettingEntry(Context context) {
        // The default is the decoded default-log-level resource with no fallback; the key 1114113
        // is the same one that refreshAppVersion, getAppMode and saveDefaultSettings read or
        // write.
        String logLevel = SettingsDatabase.decodeValue(context.getString(ResourceRegistry.StringIds.defaultLogLevel()));
        ImsSettingsItem item = new ImsSettingsItem.Builder("beagle", 1, 1114113, "I_LOG_LEVEL", 11)
                .setRestart(false)
                .setDefaultString(logLevel)
                .build();
        // Saved to the database, not only cached, so getSettingsUri can build the Uri from its id.
        SettingsDatabase.saveItem(context, item);
        return item;
    }

    /**
     * Runs the initial settings.
     *
     * @param tag
     */
    public synchronized static void initSettings(String tag, Context context) {
        // Synchronized on the class, so concurrent callers run the whole sequence one at a time;
        // the trace covers the span from here to trace.stop at the end.
        Trace trace = TraceProvider.startTrace("initSettingsTrace");
        Logger.info("ComApplication", "initial settings start");

        // Slot 12 holds the VoIPSettingsAdapter put there by initResolvers, cast to ImsController;
        // it is started before the activity settings and the permission policy are written.
        ImsController imsController = (ImsController) ObjectCache.get(12);
        imsController.start();

        MainActivity.initSettings(context);

        // Next the settings manager is prepared and then initialised, in that order, through the
        // application context, which must be a BaseComApplication for the casts to succeed.
        ConfirmPermissionActivity.savePolicyAccepted(context);

        ((BaseComApplication) context.getApplicationContext()).getSettingsManager().prepare();
        ((BaseComApplication) context.getApplicationContext()).getSettingsManager().initialize(context);
        Logger.info("ComApplication", "initial settings end");
        trace.stop();
    }

    /**
     * Caches every setting key the service process uses. Keys passed to putSettingByKey get a null
     * item; the rest get items whose defaults come from string resources, and the three SIP port
     * keys fall back to 5060 when their resource is empty. Called only from onCreate in the
     * service process.
     */
    private static void registerAllSettings(Context context) {
        putSettingByKey("framework", 131095);
        putSettingByKey("framework", 196613);
        putSettingByKey("framework", 196615);
        putSettingByKey("framework", 262147);
        putSettingByKey("framework", 65565);
        putSettingByKey("framework", 131098);
        putSettingByKey("framework", 65567);

        putSetting(context, "framework", 65537, ResourceIds.StringIds.engineProvider());
        putSettingValue(context, "framework", 65552, ResourceRegistry.StringIds.sipPort(), "5060");
        putSettingValue(context, "framework", 65553, ResourceRegistry.StringIds.sipTcpPort(), "5060");
        putSettingValue(context, "framework", 65554, ResourceRegistry.StringIds.sipTlsPort(), "5060");

        putSetting(context, "framework", 131076, ResourceRegistry.StringIds.pseudoUri());
        putSetting(context, "framework", 131078, ResourceRegistry.StringIds.realm());
        putSetting(context, "framework", 131079, ResourceRegistry.StringIds.realm());
        putSetting(context, "framework", 131080, ResourceRegistry.StringIds.authPassword());
        putSetting(context, "framework", 131091, ResourceRegistry.StringIds.configurationUrl());
        putSetting(context, "framework", 131092, ResourceRegistry.StringIds.sipscHost());
        putSettingValue(context, "framework", 65566, ResourceRegistry.StringIds.reImsRegisterTimer(), "9000000");

        putSettingByKey("framework.core", 131078);
        putSettingByKey("framework.core", 65554);
        putSetting(context, "framework.core", 131075, ResourceRegistry.StringIds.v7HeaderVisible());
        putSetting(context, "framework.core", 131074, ResourceRegistry.StringIds.v5HeaderVisible());
        putSetting(context, "framework.core", 131077, ResourceRegistry.StringIds.telPrefixRemove());

        putSetting(context, "framework.core", 65538, ResourceRegistry.StringIds.policyServerAddr());
        putSetting(context, "framework.core", 65541, ResourceRegistry.StringIds.uaInfo());
        putSetting(context, "framework.core", 65542, ResourceRegistry.StringIds.referToHeader());

        // Caches null for the log level key; when caching is on, refreshAppVersion removes this
        // entry before rereading the level.
        putSettingByKey("beagle", 1114113);
        putSettingByKey("beagle", 1245186);
        putSetting(context, "beagle", 1179649, ResourceRegistry.StringIds.bcfUrl());
        putSetting(context, "beagle", 1245185, ResourceRegistry.StringIds.targetDomain());
        putSetting(context, "beagle", 1245190, ResourceRegistry.StringIds.alternativeHostAndPort());

        putSettingByKey(ImsConstants.LABEL, PrefKeys.CALL_MODE);
        putSettingByKey(ImsConstants.LABEL, PrefKeys.PUSH_MODE);
        putSettingByKey(ImsConstants.LABEL, PrefKeys.CONTRACT_TYPE);
        putSettingByKey(ImsConstants.LABEL, PrefKeys.DISPLAY_NUMBER);
        putSettingByKey(ImsConstants.LABEL, PrefKeys.MAX_CRASH_REPORTS);
        putSettingByKey(ImsConstants.LABEL, PrefKeys.RINGTONE);
        putSettingByKey(ImsConstants.LABEL, PrefKeys.VIBRATION);
        putSettingByKey(ImsConstants.LABEL, PrefKeys.AUTO_ANSWER);
        putSettingByKey(ImsConstants.LABEL, PrefKeys.CODEC);
    }

    /**
     * 現在のログレベル名をログレベル設定に保存する
     *
     * @param context
     */
    private static void saveDefaultSettings(Context context) {
        // Writes the level name from getAppModeName into the log level key; in RELEASE mode this
        // is the name for level 10.
        ImsSettingsHandler config = new ImsSettingsHandler(context);
        config.setString("beagle", 1114113, getAppModeName(context));
    }

    /**
     * Installs the crash handler with a folder, prefix and suffix from string resources and a file
     * limit from settings. The limit starts from the crash-max-reports resource, which defaults to
     * 10, and the stored MAX_CRASH_REPORTS value replaces it when it can be read; any exception
     * keeps the resource value.
     */
    private void applyInitialConfig() {
        ImsSettingsHandler config = new ImsSettingsHandler(this);

        CrashHandler.ReportConfigBuilder builder = new CrashHandler.ReportConfigBuilder();

        // crash handler
        int defaultMaxReports = config.getIntResource(ResourceIds.StringIds.crashMaxReports(), 10);
        int maxReports = defaultMaxReports;
        try {
            maxReports = config.getIntValue(ImsConstants.LABEL, PrefKeys.MAX_CRASH_REPORTS);
        } catch (Exception e) {
            // ignore
        }
        builder
                .setFolder(config.getStringResource(ResourceIds.StringIds.crashFolder()))
                .setPrefix(config.getStringResource(ResourceIds.StringIds.crashPrefix()))
                .setSuffix(config.getStringResource(ResourceIds.StringIds.crashSuffix()))
                .setMaxFiles(maxReports);
        CrashHandler.install(this, builder.build());
    }

    // Reloads the log level from the settings.
    private void refreshAppVersion() {
        // Removing the cached entry first makes the next read come from the settings store, so a
        // changed level is seen. A failed read or parse skips both setLogLevel calls, leaving the
        // current levels in place.
        try {
            if (ConfigUtils.isCaching()) {
                SettingsDatabase.removeFromCache("beagle", 1114113);
            }
            // Update the log level, in case it has changed.
            ImsSettingsHandler config = new ImsSettingsHandler(this);

            int level = LogLevels.parseLogLevel(config.getString("beagle", 1114113));
            Logger.setLevel(level);
            // The same parsed level goes to the sound engine, so both log at one level.
            SoundEngineSession.setLogLevel(level);
        } catch (Exception ex) {
            // Couldn't load settings; don't alter anything.
        }
    }

    /**
     * Picks a numeric log level from the app mode resource. RELEASE always gives 10. DEVELOP and
     * INTERNAL use the stored log level setting, or the log level resource when reading or parsing
     * the setting throws. Any other mode throws AssertionError.
     */
    private static int getAppMode(Context context) {
        ImsSettingsHandler resConfig = new ImsSettingsHandler(context);
        String appMode = resConfig.getStringResource(ResourceIds.StringIds.appMode());
        switch (NetworkState.of(appMode)) {
            case RELEASE:
                return 10;

            case DEVELOP:
            case INTERNAL:
                try {
                    return LogLevels.parseLogLevel(resConfig.getStringValue("beagle", 1114113));
                } catch (Exception e) {
                    // ignore
                }
                // Reached only when the stored setting could not be read or parsed; an exception
                // here is not caught.
                return LogLevels.parseLogLevel(resConfig.getStringResource(ResourceIds.StringIds.logLevel()));
            default:
                throw new AssertionError("Undefined application mode.");
        }
    }

    /**
     * Turns getAppMode's number into a level name, which saveDefaultSettings stores.
     */
    public static String getAppModeName(Context context) {
        return LogLevels.getLogLevelName(getAppMode(context));
    }

    @Override
    public void reset() {
        super.reset();
        BaseComApplication.setRunning(false);
    }

    /**
     * Null in the service process, where onCreate never creates it.
     */
    public NetworkMonitor getSessionManager() {
        return sessionManager;
    }

    @Override
    protected void initResolvers() {
        super.initResolvers();

        // Both registries are set up before createNotificationChannels runs at the end of this
        // method, because it reads its channel ids and names through ResourceRegistry.
        ResourceRegistry.register(new ResourceProvider());
        ResourceIds.register(new ResourceProvider());

        ObjectCache.put(1, new ImsServiceResolver(this));

        ObjectCache.put(2, new CallServiceResolver());

        // One CoreConfig instance is shared by slot 11 and by the adapter in slot 12, which
        // initSettings later starts.
        CoreConfig config = new CoreConfig(ImsConstants.LABEL, new BaseComApplication.SettingsAccessor(this));
        ObjectCache.put(11, config);
        ObjectCache.put(12, new VoIPSettingsAdapter(this, config));
        ObjectCache.put(13, new ServiceRetryPolicy());
        ObjectCache.put(8, new com.altaria.android.ims.call.provider.CallLogGateway());
        ObjectCache.put(9, new com.altaria.android.ims.call.provider.CallLogStore());

        // NotificationChannel
        createNotificationChannels();
    }

    @Override
    protected ConnectionFactory createConnectionFactory(Context context) {
        return new ComConnectionFactory(this);
    }

    /**
     * アプリ初期化イベント
     */
    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs here, once the base context is attached and before onCreate, so
        // classes in secondary dex files can be loaded.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * The tracker is fetched each time the returned attachment runs, not when getCallController is
     * called.
     */
    @Override
    public CallAttachment getCallController() {
        // A call in progress is brought to the front of the screen that attaches.
        return activity -> getActivityTracker().tryLaunchCall(activity);
    }

    @Override
    public String getUpdateDate() {
        return "20230201";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        // The tracker is told after the parent's handling; onActivityResumed uses the same order.
        getActivityTracker().onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        getActivityTracker().onActivityResumed(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, because every process-dependent branch below reads it.
        isServiceProcess = isInServiceProcess();

        Logger.getInstance().setEnabled(true);

        // Setting keys are cached only in the service process; the UI process skips this step.
        if (isServiceProcess) {
            registerAllSettings(this);
        } else {
            if (Logger.isDebug()) {
                Logger.debug("ComApplication", "skip initSettingsKeys");
            }
        }

        if (isServiceProcess) {
            Logger.info("ComApplication", "This process is Service process");
            // When the flag is set, a push-call timing job is queued with the ON_BOOT event name.
            if (OssUtil.isCoreFrameworkFlagSet(this)) {
                Logger.info("ComApplication", "Send Push call setting on Application class Created!");
                FCMPushCallService.enqueueTiming(this, SystemEvent.ON_BOOT.name());
            }
        } else {
            Logger.info("ComApplication", "This process is UI process");
            // InitialTask is handed to AsyncTaskRunner rather than run inline;
            // CallingStateMonitor.init must come before getInstance reads the monitor.
            AsyncTaskRunner.execute(new InitialTask());
            CallingStateMonitor.init(this);
            callingStateMonitor = CallingStateMonitor.getInstance();
            // Started here and stopped in onTerminate.
            sessionManager = new NetworkMonitor(this, null);
            sessionManager.startMonitoring();
        }
        // Initialise the log level etc.

        applyInitialConfig();
        // Reads the stored level once now, after the crash handler is in place. The observer
        // registered next watches only the log level item's exact Uri (notifyForDescendants false)
        // and rereads the level when it changes.
        refreshAppVersion();

        // Register with content provider for settings changes.
        getContentResolver().registerContentObserver(getSettingsUri(this), false, settingsObserver);

        // Starts as true, so a failure to read the phone-call setting leaves the main activities
        // enabled.
        boolean isEnabled = true;
        // When logging is disabled in the service config, or the config cannot be read at all, the
        // current level name is written into the log level setting.
        try {
            PhoneServiceConfig serviceConfig = new PhoneServiceConfig(this);
            if (!serviceConfig.isLogEnabled()) {
                saveDefaultSettings(this);
            }
        } catch (Exception e) {
            saveDefaultSettings(this);
        }

        try {
            isEnabled = OutgoingCallUtils.isPhoneCallEnabled(this);
        } catch (Exception ex) {
            Logger.error("ComApplication", "failed to load settings");
        }

        Logger.info("ComApplication", "setComponentEnabled:" + isEnabled);
        OutgoingCallUtils.setMainActivitiesEnabled(this, isEnabled);

        // Tariff data is touched only in the UI process; the returned instance is not kept.
        if (!isServiceProcess) {
            PhoneNumberTariff.getInstance(this);
        }
    }

    @Override
    public void onTerminate() {
        // Both monitors are null in the service process, so each stop is guarded.
        if (sessionManager != null) {
            sessionManager.stopMonitoring();
        }
        if (callingStateMonitor != null) {
            callingStateMonitor.stop();
        }

        // Unregister our settings observer to tidy up.
        ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver(settingsObserver);

        // Let the parent application clean up.
        super.onTerminate();
    }

    @Override
    public boolean isSupportedFragment(Fragment fragment) {
        // Compares the fragment's exact runtime class, so a subclass of a listed class gives
        // false.
        for (Class<Fragment> fragmentClass : fragmentClasses) {
            if (fragment.getClass().equals(fragmentClass))
                return true;
        }
        return false;
    }

    @Override
    protected void setPushStateStore(PushStateStore pushSettings) {
        // Always hands the parent a new AppSettings for this application instead of the store it
        // was given.
        super.setPushStateStore(new AppSettings(this));
    }

    /**
     * Runs the initial settings and updates the VoIP settings, then stores the push-enabled flag
     * and the contract state name in AppSettings; ComApplication.this is the enclosing
     * application.
     */
    private class InitialTask implements AsyncTaskRunner.AsyncTask {
        @Override
        public void run() {
            Logger.info("ComApplication", "InitialTask start");

            // initSettings is synchronized on the class, so this waits while any other caller is
            // inside it.
            initSettings("ComApplication", ComApplication.this);

            ComApplication.this.getVoipSettings().update();

            AppSettings.setPushNotifyEnabled(ComApplication.this, PushHelper.isPushEnabled(ComApplication.this));
            AppSettings.setContractState(ComApplication.this, OssUtil.getContractStateName(ComApplication.this));

            Logger.info("ComApplication", "InitialTask end");
        }
    }
}
