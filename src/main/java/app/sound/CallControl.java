/*
 * Acts as the single controller for voice calls, tying together the framework bus manager, a
 * SlaveFramework that stores integer-keyed settings under "spitz.call", a VoipCall service and a
 * MediaSession for sound. createInstance builds one shared instance, and its constructor copies
 * stored settings into the SlaveFramework unless RuntimeFlags is enabled. onCreate or
 * onCreateTestCall must run next, because they create the MediaSession that the routing and audio
 * methods dereference. Outgoing calls start in makeCall and incoming ones arrive in onInvited, and
 * both replace currentCall. Framework notices set or clear busConnected, which makeCall checks,
 * and are forwarded to the registered CallEventListener.
 */
package app.sound;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.core.service.Beagle;
import com.altaria.android.ims.framework.slave.SlaveBusMgr;

import app.util.DeviceProfile;
import app.util.Logger;
import app.util.WakeLockManager;

import runtime.RuntimeFlags;

import app.ims.SlaveFramework;

import app.call.SettingStore;
import app.call.resolver.CallServiceResolver;
import app.voip.bridge.ImsServiceLauncher;

import ims.settings.ConfigUtils;
import ims.settings.SettingsDatabase;

import sip.core.SipAddress;
import sip.core.SipRequest;

import sip.core2.DialogMessage;
import app.register.FrameworkEvent;
import sip.core2.FrameworkException;
import sip.core2.FrameworkListener;
import sip.core2.FrameworkNotice;
import sip.core2.ImsFramework;

import sip.session.CallSession;
import sip.session.CallSettingNames;
import sip.session.InviteSessionManager;
import sip.session.MediaSession;
import sip.session.VoipCall;

import net.oblafen.AudioRoute;
import net.oblafen.SipUri;

import auth.AkaParams;
import auth.AuthIdentity;

import app.bus.BusException;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Controls calls: owns the sound library, the framework bus connection
 * and the call configuration.
 */
public class CallControl implements MediaSession.ToneListener, FrameworkListener, InviteSessionManager.OnInvitedListener {
    private static final String TAG = "CallControl";

    /**
     * Shared instance set once by createInstance and read by the static sync*Config methods; while
     * it is null those methods only log and drop the value.
     */
    private static CallControl instance;

    /// true while connected with the framework bus.
    private volatile boolean busConnected = false;

    /// an event listener implemented with an application.
    private CallEventListener listener;
    /// sound library.
    private MediaSession audio;
    /// the current call
    private Call currentCall;
    /**
     * Built with the "spitz.call" name; its bus feeds configManager and its listener is
     * configManager's SIP handler, so incoming bus traffic reaches the framework.
     */
    private final SlaveBusMgr busMgr;
    /**
     * Call session service created over configManager; it creates outgoing sessions, counts and
     * releases sessions, and sends its events to the MediaSession once onCreate wires it.
     */
    private final VoipCall callService;
    private final Context context;
    private final SlaveFramework configManager;
    /**
     * Passed to busMgr.start by connectFrameworkBus; the constructor overwrites the default with
     * its autoStart argument.
     */
    private boolean connectOnStart = true;
    /**
     * Taken from WakeLockManager.getExistingInstance and may be null, so the lifecycle methods
     * check it before acquiring or releasing.
     */
    private final WakeLockManager logger;
    /**
     * One connection object is reused for every bind made by connectImsService.
     */
    private CallServiceConnection serviceConnection;
    /**
     * Taken from the application registry; used both to handle rejected invites and to resolve
     * callee URIs in createUri.
     */
    private CallServiceResolver rejectHandler = null;
    private ImsServiceLauncher serviceIntentProvider = null;
    /**
     * Set and cleared only by serviceConnection's callbacks, so it is null whenever the IMS
     * service is not bound.
     */
    private Beagle imsService = null;

    /**
     * The order of construction matters: busMgr must exist before SlaveFramework is built over its
     * bus, configManager must exist before VoipCall.create uses it, and initConfigs runs last so
     * its setters write into the finished configManager.
     */
    protected CallControl(Context context,	boolean autoStart) {
        this.serviceConnection = new CallServiceConnection();
        Logger.info(TAG, "create CallControl");
        // Relies on a WakeLockManager already having been created; createInstance calls
        // WakeLockManager.getInstance before constructing this object.
        this.logger = WakeLockManager.getExistingInstance();
        // The registry entries are fetched by index and cast, so an entry of another type fails
        // here with a ClassCastException.
        this.rejectHandler = (CallServiceResolver) SpitzApplication.getObject(2);
        this.serviceIntentProvider = (ImsServiceLauncher) SpitzApplication.getObject(1);
        this.context = context.getApplicationContext();
        this.connectOnStart = autoStart;
        this.busMgr = new SlaveBusMgr("spitz.call");
        this.configManager = new SlaveFramework(this, this.busMgr.getBus());
        this.busMgr.setListener(this.configManager.getSipHandler());
        this.callService = VoipCall.create("spitz.call", this.configManager);
        // Registers this object so that new incoming sessions from the session manager reach
        // onInvited.
        this.callService.getSessionManager().setOnInvitedListener(this);

		this.initConfigs();
    }

    /**
     * Holds the Call given to connectImsService until the bind completes, then hands it to
     * onImsServiceConnected. A second connectImsService before the first bind completes replaces
     * the pending call.
     */
    private class CallServiceConnection implements ServiceConnection {
        private Call call;

        public void setCall(Call call) {
            this.call = call;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug(TAG, "onServiceConnected: [" + name + "]");
            // imsService must be assigned before the callback, because onImsServiceConnected reads
            // it.
            CallControl.this.imsService = Beagle.BeagleStub.asInterface(service);
            CallControl.this.onImsServiceConnected(this.call);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug(TAG, "onServiceDisconnected: [" + name + "]");
            // Clearing the reference makes later checks in onImsServiceConnected see the service
            // as absent.
            CallControl.this.imsService = null;
        }
    }

    /// Listener interface.
    public interface CallEventListener {
        /**
         * Called from onImsServiceConnected with code 487 and reason "PendingCancelDone".
         */
        void onFailed(Call call, int responseCode, String reason);

        /**
         * Called from onMuteChanged with the mute state it received.
         */
        public void onBluetoothConnected(boolean muted);

        /**
         * Called from onToneReceived with the received tone code.
         */
        void onRouteChanged(int tone);

        /**
         * Called from onGroupSession with a new Call for the session.
         */
        void onAccepted(Call call);

		/**
		 * Its result becomes the return value of shouldAccept.
		 */
		boolean onReceivingInvite(SipAddress sipAddress);

        /**
         * Called after the incoming Call has been started and stored as currentCall.
         */
        void onInvited(Call call);

        /**
         * Called when a framework notice of type 22 arrives, after busConnected has been cleared.
         */
        void onBusDisconnected();

        /**
         * Called when a framework notice of type 21 arrives, after busConnected has been set.
         */
        void onBusConnected();
    }

    /**
     * Always passes autoStart true, but the arguments only matter on the first call; later calls
     * return the existing instance.
     */
    public static CallControl getInstance(Context context, CallControlFactory callControllerFactory) {
        return createInstance(context, true, callControllerFactory);
    }

	/**
	 * Lazily creates the shared instance: a null factory falls back to direct construction, and
	 * once instance exists every argument is ignored. No lock guards the null check.
	 */
	public static CallControl createInstance(Context context, boolean autoStart, CallControlFactory callControllerFactory) {
        if (instance == null) {
            // Creates the WakeLockManager first so that the constructor's getExistingInstance
            // finds it.
            WakeLockManager.getInstance(context);
            if (callControllerFactory != null) {
                instance = callControllerFactory.createCallControl(context, autoStart);
            } else {
                instance = new CallControl(context, autoStart);
            }
        }
        return instance;
    }

    /**
     * Copies each listed key from two SettingStore views into configManager, in call order. A
     * FrameworkException on one key is logged by the helper and loading continues with the next
     * key. The settings database client is opened first and closed in finally, so it is closed
     * even if an unchecked exception escapes partway.
     */
    private void loadConfigs() {
        try {
            SettingsDatabase.openClient(this.context);
            SettingStore settingStore = new SettingStore(this.context, "spitz.call", 2);
            loadIntConfig(settingStore, 65537);
            loadIntConfig(settingStore, 65538);
            loadBoolConfig(settingStore, 131073);
            loadBoolConfig(settingStore, 131074);
            loadStringConfig(settingStore, 196609);
            loadStringConfig(settingStore, 196610);
            loadIntConfig(settingStore, 65539);
            loadIntConfig(settingStore, 65540);
            loadIntConfig(settingStore, 65541);
            loadIntConfig(settingStore, 65542);
            loadIntConfig(settingStore, 65543);
            loadIntConfig(settingStore, 65544);
            loadIntConfig(settingStore, 65545);
            loadIntConfig(settingStore, 65546);
            loadIntConfig(settingStore, 65547);
            loadIntConfig(settingStore, 65548);
            loadBoolConfig(settingStore, 131092);
            loadIntConfig(settingStore, 65549);
            loadIntConfig(settingStore, 65550);
            loadIntConfig(settingStore, 65551);
            loadIntConfig(settingStore, 65552);
            loadIntConfig(settingStore, 65553);
            loadIntConfig(settingStore, 65554);
            loadIntConfig(settingStore, 65555);
            loadBoolConfig(settingStore, 131075);
            loadIntConfig(settingStore, 65558);
            loadIntConfig(settingStore, 65559);
            loadIntConfig(settingStore, 65560);
            loadIntConfig(settingStore, 65556);
            loadIntConfig(settingStore, 65583);
            loadIntConfig(settingStore, 65584);
            loadBoolConfig(settingStore, 131093);
            loadIntConfig(settingStore, 65587);
            loadIntConfig(settingStore, 65588);
            loadIntConfig(settingStore, 65589);
            loadIntConfig(settingStore, 65590);
            loadIntConfig(settingStore, 65591);
            loadIntConfig(settingStore, 65592);
            loadIntConfig(settingStore, 65593);
            loadIntConfig(settingStore, 65557);
            loadIntConfig(settingStore, 65594);
            loadIntConfig(settingStore, 65595);
            loadIntConfig(settingStore, 65596);
            loadIntConfig(settingStore, 65597);
            loadIntConfig(settingStore, 65561);
            loadIntConfig(settingStore, 65562);
            loadIntConfig(settingStore, 65563);
            loadBoolConfig(settingStore, 131076);
            loadBoolConfig(settingStore, 131077);
            loadIntConfig(settingStore, 65564);
            loadIntConfig(settingStore, 65586);
            loadIntConfig(settingStore, 65565);
            loadBoolConfig(settingStore, 131090);
            loadBoolConfig(settingStore, 131091);
            loadBoolConfig(settingStore, 131078);
            loadBoolConfig(settingStore, 131079);
            loadIntConfig(settingStore, 65566);
            loadIntConfig(settingStore, 65567);
            loadIntConfig(settingStore, 65568);
            loadIntConfig(settingStore, 65569);
            loadIntConfig(settingStore, 65570);
            loadIntConfig(settingStore, 65571);
            loadBoolConfig(settingStore, 131080);
            loadBoolConfig(settingStore, 131081);
            loadBoolConfig(settingStore, 131082);
            loadBoolConfig(settingStore, 131083);
            loadBoolConfig(settingStore, 131084);
            loadBoolConfig(settingStore, 131085);
            loadIntConfig(settingStore, 65572);
            loadIntConfig(settingStore, 65573);
            loadIntConfig(settingStore, 65574);
            loadIntConfig(settingStore, 65575);
            loadIntConfig(settingStore, 65576);
            loadIntConfig(settingStore, 65577);
            loadBoolConfig(settingStore, 131086);
            loadBoolConfig(settingStore, 131087);
            loadIntConfig(settingStore, 65578);
            loadIntConfig(settingStore, 65579);
            loadBoolConfig(settingStore, 131088);
            loadBoolConfig(settingStore, 131089);
            loadIntConfig(settingStore, 65580);
            loadIntConfig(settingStore, 65581);
            loadIntConfig(settingStore, 65582);
            loadStringConfig(settingStore, 196611);
            loadBoolConfig(settingStore, 131094);
            loadIntConfig(settingStore, 1114129);
            loadIntConfig(settingStore, 1114130);
            loadBoolConfig(settingStore, 131095);
            loadBoolConfig(settingStore, 131096);
            loadBoolConfig(settingStore, 131097);
            loadBoolConfig(settingStore, 131098);
            loadIntConfig(settingStore, 1114170);
            loadIntConfig(settingStore, 1114171);
            loadIntConfig(settingStore, 1114172);
            loadIntConfig(settingStore, 1114173);
            loadIntConfig(settingStore, 1114175);
            loadIntConfig(settingStore, 1114174);
            loadIntConfig(settingStore, 1114176);
            loadIntConfig(settingStore, 1114177);
            loadIntConfig(settingStore, 1114178);
            loadIntConfig(settingStore, 1114179);
            loadIntConfig(settingStore, 1114180);
            loadIntConfig(settingStore, 1114181);
            loadIntConfig(settingStore, 1114182);
            loadIntConfig(settingStore, 1114183);
            loadBoolConfig(settingStore, 131099);
            loadIntConfig(settingStore, 1114131);
            loadIntConfig(settingStore, 1114132);
            loadBoolConfig(settingStore, 131100);
            loadBoolConfig(settingStore, 131101);
            loadIntConfig(settingStore, 1114133);
            loadIntConfig(settingStore, 1114134);
            loadBoolConfig(settingStore, 131102);
            loadIntConfig(settingStore, 1114135);
            loadIntConfig(settingStore, 1114136);
            loadBoolConfig(settingStore, 131103);
            loadBoolConfig(settingStore, 131104);
            loadIntConfig(settingStore, 1114137);
            loadIntConfig(settingStore, 1114138);
            loadBoolConfig(settingStore, 131105);
            loadIntConfig(settingStore, 1114139);
            loadIntConfig(settingStore, 1114140);
            loadBoolConfig(settingStore, 131106);
            loadBoolConfig(settingStore, 131107);
            loadIntConfig(settingStore, 1114141);
            loadIntConfig(settingStore, 1114142);
            loadBoolConfig(settingStore, 131108);
            loadIntConfig(settingStore, 1114143);
            loadIntConfig(settingStore, 1114144);
            loadBoolConfig(settingStore, 131109);
            loadBoolConfig(settingStore, 131110);
            loadIntConfig(settingStore, 1114145);
            loadIntConfig(settingStore, 1114146);
            loadBoolConfig(settingStore, 131111);
            loadIntConfig(settingStore, 1114147);
            loadIntConfig(settingStore, 1114148);
            loadBoolConfig(settingStore, 131112);
            loadBoolConfig(settingStore, 131113);
            loadIntConfig(settingStore, 1114149);
            loadIntConfig(settingStore, 1114150);
            loadBoolConfig(settingStore, 131114);
            loadIntConfig(settingStore, 1114151);
            loadIntConfig(settingStore, 1114152);
            loadBoolConfig(settingStore, 131115);
            loadBoolConfig(settingStore, 131116);
            loadIntConfig(settingStore, 1114153);
            loadIntConfig(settingStore, 1114154);
            loadBoolConfig(settingStore, 131117);
            loadIntConfig(settingStore, 1114155);
            loadIntConfig(settingStore, 1114156);
            loadBoolConfig(settingStore, 131118);
            loadBoolConfig(settingStore, 131119);
            loadIntConfig(settingStore, 1114157);
            loadIntConfig(settingStore, 1114158);
            loadBoolConfig(settingStore, 131120);
            loadIntConfig(settingStore, 1114159);
            loadIntConfig(settingStore, 1114160);
            loadBoolConfig(settingStore, 131121);
            loadBoolConfig(settingStore, 131122);
            loadIntConfig(settingStore, 1114161);
            loadIntConfig(settingStore, 1114162);
            loadIntConfig(settingStore, 1114163);
            loadIntConfig(settingStore, 1114164);
            loadIntConfig(settingStore, 1114165);
            loadIntConfig(settingStore, 1114166);
            loadBoolConfig(settingStore, 131123);
            loadBoolConfig(settingStore, 131124);
            loadIntConfig(settingStore, 1114167);
            loadIntConfig(settingStore, 1114168);
            // Second store over the same namespace with a different third argument; it holds the
            // last eight keys, including the only long-valued key.
            SettingStore settingStore2 = new SettingStore(this.context, "spitz.call", 1);
            loadBoolConfig(settingStore2, 1179649);
            loadIntConfig(settingStore2, 1114113);
            loadIntConfig(settingStore2, 1114114);
            loadLongConfig(settingStore2, 1507329);
            loadIntConfig(settingStore2, 1114115);
            loadIntConfig(settingStore2, 1114116);
            loadIntConfig(settingStore2, 1114117);
            loadIntConfig(settingStore2, 1114118);
        } finally {
            SettingsDatabase.closeThreadClient(this.context);
        }
    }

    /**
     * Reads a boolean from the store and writes it to configManager; a FrameworkException during
     * the read or the write is logged with the key's name and that key keeps whatever value
     * configManager already held.
     */
    private void loadBoolConfig(SettingStore store, int keyId) {
        try {
            setBoolConfig(keyId, store.getBooleanSetting(keyId));
        } catch (FrameworkException e) {
            Logger.error(TAG, "failed to load config data. keyId=[" + CallSettingNames.getName(keyId) + "]", e);
        }
    }

    /**
     * Same pattern as loadBoolConfig, for int settings.
     */
    private void loadIntConfig(SettingStore store, int keyId) {
        try {
            setIntConfig(keyId, store.getIntValue(keyId));
        } catch (FrameworkException e) {
            Logger.error(TAG, "failed to load config data. keyId=[" + CallSettingNames.getName(keyId) + "]", e);
        }
    }

    /**
     * Same pattern as loadBoolConfig, for long settings.
     */
    private void loadLongConfig(SettingStore store, int keyId) {
        try {
            setLongConfig(keyId, store.getLongSetting(keyId));
        } catch (FrameworkException e) {
            Logger.error(TAG, "failed to load config data. keyId=[" + CallSettingNames.getName(keyId) + "]", e);
        }
    }

    /**
     * With loading skipped, configManager keeps whatever values it has for unset keys, and
     * buildSoundConfig later reads those.
     */
    private void skipConfigLoad() {
        // nothing is loaded in this mode
    }

    /**
     * Decides once, at construction, whether stored settings are copied into configManager.
     */
    private void initConfigs() {
        if (RuntimeFlags.isEnabled()) {
            skipConfigLoad();
        } else {
            loadConfigs();
        }
    }

    /**
     * Same pattern as loadBoolConfig, for string settings.
     */
    private void loadStringConfig(SettingStore store, int keyId) {
        try {
            setStringConfig(keyId, store.getStringValue(keyId));
        } catch (FrameworkException e) {
            Logger.error(TAG, "failed to load config data. keyId=[" + CallSettingNames.getName(keyId) + "]", e);
        }
    }

    /**
     * Static entry point that pushes one changed setting into the live instance. Changes made
     * before the instance exists are not queued, so a later instance only sees what loadConfigs
     * reads. A FrameworkException is logged as a warning without its stack trace.
     */
    public static void syncBoolConfig(int keyId, boolean value) {
        if (instance != null) {
            try {
                instance.setBoolConfig(keyId, value);
            } catch (FrameworkException e) {
                Logger.warn(TAG, "syncBoolConfig: failed to sync config. key=[" + CallSettingNames.getName(keyId) + "], value=[" + value + "]");
            }
        } else {
            Logger.info(TAG, "syncBoolConfig: skip to sync config. key=[" + CallSettingNames.getName(keyId) + "], value=[" + value + "]");
        }
    }

    /**
     * Same as syncBoolConfig, for int settings.
     */
    public static void syncIntConfig(int keyId, int value) {
        if (instance != null) {
            try {
                instance.setIntConfig(keyId, value);
            } catch (FrameworkException e) {
                Logger.warn(TAG, "syncIntConfig: failed to sync config. key=[" + CallSettingNames.getName(keyId) + "], value=[" + value + "]");
            }
        } else {
            Logger.info(TAG, "syncIntConfig: skip to sync config. key=[" + CallSettingNames.getName(keyId) + "], value=[" + value + "]");
        }
    }

    /**
     * Same as syncBoolConfig, for string settings.
     */
    public static void syncStringConfig(int keyId, String value) {
        if (instance != null) {
            try {
                instance.setStringConfig(keyId, value);
            } catch (FrameworkException e) {
                Logger.warn(TAG, "syncStringConfig: failed to sync config. key=[" + CallSettingNames.getName(keyId) + "], value=[" + value + "]");
            }
        } else {
            Logger.info(TAG, "syncStringConfig: skip to sync config. key=[" + CallSettingNames.getName(keyId) + "], value=[" + value + "]");
        }
    }

    /**
     * Maps stored settings onto a new RtpConfig; every field except enabled comes from
     * configManager, so this must run after the constructor has loaded settings. It is called only
     * while onCreate or onCreateTestCall builds a SoundEngineSession.
     */
    private MediaSession.RtpConfig buildSoundConfig() {
        MediaSession.RtpConfig config = new MediaSession.RtpConfig();
        config.setFrameSize(getIntConfig(65583));
        config.setBitrate(getIntConfig(65584));
        config.setDtmf(getBoolConfig(131097));
        config.setVad(getBoolConfig(131098));
        config.setRtcp(getBoolConfig(131094));
        config.setTxLevel(getIntConfig(1114129));
        config.setPayloadType(getIntConfig(1114130));
        config.setCng(getBoolConfig(131095));
        config.setEcho(getBoolConfig(131096));
        // Enabled is forced to true whatever the stored settings say.
        config.setEnabled(true);
        config.setTxInterval(getIntConfig(1114170));
        config.setSampleRate(getIntConfig(1114171));
        config.setChannels(getIntConfig(1114172));
        config.setRxLevel(getIntConfig(1114173));
        config.setOutputLevel(getIntConfig(1114175));
        config.setTimeout(getIntConfig(1114174));
        config.setGain(getIntConfig(1114176));
        config.setMinBuffer(getIntConfig(1114177));
        config.setMaxBuffer(getIntConfig(1114178));
        config.setQuality(getIntConfig(1114179));
        config.setTimestamp(getIntConfig(1114180));
        config.setInputLevel(getIntConfig(1114181));
        config.setLimit(getIntConfig(1114182));
        config.setSeqNumber(getIntConfig(1114183));
        return config;
    }

    /**
     * Uses the same "spitz.call" namespace that setBoolConfig writes to.
     */
    public boolean getBoolConfig(int paramId) {
        return this.configManager.isEnabledFor("spitz.call", paramId);
    }

    /**
     * Unlike getIntConfig, this reads through configManager.getInt without the namespace argument.
     */
    public int getConnectionState() {
        return this.configManager.getInt(65540);
    }

    /**
     * Obtains the application context.
     *
     * @return the application context.
     */
    Context getContext() {
        return this.context;
    }

    public ImsFramework getConfigStore() {
        return this.configManager;
    }

    /**
     * Counterpart of setIntConfig in the "spitz.call" namespace.
     */
    public int getIntConfig(int paramId) {
        return this.configManager.getIntFor("spitz.call", paramId);
    }

    /**
     * Obtains the current audio route.
     *
     * @return the current route.
     */
    public int getRouting() {
        // Requires onCreate or onCreateTestCall to have set audio; before that, this line throws a
        // NullPointerException.
        Logger.debug(TAG, "getRouting: route=[" + MediaSession.AudioRouteNames.nameOf(this.audio.getCodec()) + "]");
        return this.audio.getCodec();
    }

    /**
     * Obtains the sound library object.
     *
     * @return the object handling the sound related processes.
     */
    public MediaSession getAudio() {
        return this.audio;
    }

    public int getFirstIntConfig() {
        return this.configManager.getInt(65537);
    }

    public int getTerminalState() {
        return this.configManager.getInt(65539);
    }

    /**
     * query if connected with the framework bus or not.
     *
     * @return true if connected with the bus, otherwise false.
     */
    public boolean isBusConnected() {
        // Asks busMgr directly, whereas makeCall checks the busConnected field, which changes only
        // when framework notices 21 or 22 arrive.
        return this.busMgr.isMasterConnected();
    }

    /**
     * New outbound call that's started at client side.
     *
     * @param uri      the target URI of the call.
     * @param xfeature flag passed on to the new session.
     * @param callback adapter receiving the call's events.
     * @return the call instance.
     */
    public Call makeCall(AudioRoute uri, boolean xfeature, Call.CallAdapter callback) throws IOException {

        // Rejects null and any URI that is neither SIP nor tel before the bus is checked.
        if (uri == null || (!uri.isSipUri() && !uri.isTelUri())) {
            throw new IllegalArgumentException("illegal URI. uri=[" + uri + "]");
        }

        if (!busConnected) {
            Logger.info(TAG, "makeCall: No bus connection: uri=[" + uri + "]");
            throw new BusException("No bus connection");
        }

        try {
            Logger.info(TAG, "makeCall: target uri=[" + uri + "]");

            // The local address is built from the bus manager's URI info with a null display name.
            SipAddress from = new SipAddress(null, this.busMgr.getUriInfo());
            CallSession callSession = this.callService.createSession(from, uri, xfeature);
            // Replaces currentCall without hanging up or releasing any previous call.
            this.currentCall = new Call(this, callSession);
            // The callback is attached before startOutgoing so that events raised during the start
            // reach it.
            this.currentCall.setCallListener(callback);
            this.currentCall.startOutgoing();

            return this.currentCall;
        } catch (IOException e) {
            Logger.error(TAG, "makeCall: failed to start call.", e);
            throw e;
        }
    }

    /**
     * Application triggers an initializing process.
     * This method obtains WakeLock and initializes the sound lib.
     *
     * @param context the application context.
     */
    public synchronized void onCreate(Context context, Handler handler) {
        Logger.info(TAG, "onCreate");
        if (this.logger != null) {
            this.logger.acquire(TAG, 0);
        }

        int level = DeviceProfile.getSdkVersion();

        // Sound lib levels 4 and 7 or higher use SoundEngineSession, or ReferenceSoundMgr when it
        // cannot be created. All other levels use ReferenceSoundMgr.
        if (level == 4 || level >= 7) {
            Logger.info(TAG, "onCreate: eSound lib is enabled");
            try {
                // Building the engine session reads the current settings through buildSoundConfig.
                this.audio = new SoundEngineSession(context, handler, buildSoundConfig());
            } catch (IOException e) {
                Logger.error(TAG, "onCreate: failed to initialize eSound lib", e);
                // Falling back keeps onCreate from failing, so audio is always set when this
                // method returns normally.
                this.audio = new ReferenceSoundMgr(context);
            }
        } else {
            Logger.info(TAG, "onCreate: pure-Java sound lib is enabled");
            this.audio = new ReferenceSoundMgr(context);
        }

        // Wiring runs in both directions after audio is chosen: audio reports tones and mute
        // changes to this object, and callService feeds its sessions to audio.
        this.audio.setListener(this);
        this.callService.setListener(this.audio);
    }

    /**
     * Same selection as onCreate, except that a SoundEngineSession failure is not replaced by
     * ReferenceSoundMgr: the exception reaches the caller and audio keeps its previous value.
     */
    public synchronized void onCreateTestCall(Context context, Handler handler) throws IOException {

        Logger.info(TAG, "onCreateTestCall");

        if (this.logger != null) {
            this.logger.acquire(TAG, 0);
        }

        int level = DeviceProfile.getSdkVersion();

        if (level == 4 || level >= 7) {

            Logger.info(TAG, "onCreateTestCall: eSound lib is enabled");

            try {
                this.audio = new SoundEngineSession(context, handler, buildSoundConfig());
            } catch (IOException e) {
                Logger.error(TAG, "onCreateTestCall: failed to initialize eSound lib", e);
                // IOExceptionがcaughtされた場合、Wake Lockを解放する
                if (this.logger != null) {
                    this.logger.release(TAG, 0);
                }
                // Rethrown after the wake lock is released, so the lock acquired above is not left
                // held on failure.
                throw e;
            }
        } else {
            Logger.info(TAG, "onCreateTestCall: pure-Java sound lib is enabled");
            this.audio = new ReferenceSoundMgr(context);
        }

        this.audio.setListener(this);
        this.callService.setListener(this.audio);

    }

    /**
     * Stops the current call, stops the bus manager and releases
     * the sound library and the WakeLock.
     */
    public synchronized void onDestroy() {
        Logger.info(TAG, "onDestroy");
        if (this.currentCall != null && this.currentCall.isConnected()) {
            try {
                this.currentCall.hangup();
            } catch (IOException e) {
                Logger.error(TAG, "failed to stop call handle", e);
            }
        }

        this.busMgr.stop();
        if (this.currentCall != null) {
            this.currentCall.release();
        }
        this.audio.resetState();

        if (this.logger != null) {
            this.logger.release(TAG, 0);
        }
    }

    /**
     * Flushes the sound library's buffer.
     */
    public void startAudio() {
        this.audio.flush();
    }

    /**
     * Starts recording in the sound library.
     */
    public void stopAudio() {
        this.audio.startRecording();
    }

    // -----------------------------------------
    // properties
    // -----------------------------------------

    public void setBoolConfig(int paramId, boolean value) {
        // Writes directly to configManager; unlike syncBoolConfig, no exception is caught here.
        this.configManager.setFlagFor("spitz.call", paramId, value);
    }

    @Override
    public void onInvited(CallSession sipSession) {
        Logger.info(TAG, "onInvited. caller=[" + sipSession.getRemoteNameAddress() + "]");

        this.currentCall = new Call(this, sipSession);
        this.currentCall.startIncoming();
        this.listener.onInvited(this.currentCall);
    }

    public void setListener(CallEventListener listener) {
        this.listener = listener;
    }

    /**
     * Notified when sending mute state changed.
     *
     * @param enable true - mute enabled, false - mute disabled.
     */
    @Override
    public void onMuteChanged(boolean enable) {
        // Forwards the mute state to the listener's onBluetoothConnected, if a listener is set.
        if (this.listener != null) {
            this.listener.onBluetoothConnected(enable);
        }
    }

    public void setIntConfig(int paramId, int value) {
        this.configManager.setIntFor("spitz.call", paramId, value);
    }

    /**
     * Received a DTMF.
     * Notifies the tone received from the remote side.
     *
     * @param tone DTMF code.
     */
    @Override
    public void onToneReceived(int tone) {
        // Forwards the tone code to the listener's onRouteChanged, if a listener is set.
        if (this.listener != null) {
            this.listener.onRouteChanged(tone);
        }
    }

    public void setLongConfig(int paramId, long value) {
        this.configManager.setLongFor("spitz.call", paramId, value);
    }

    @Override
    public boolean handleReason(String reason) {
        // Always returns false, whatever the reason.
        return false;
    }

    /**
     * Sets the audio route.
     *
     * @param route the audio route.
     */
    public void setRouting(int route) {
        Logger.debug(TAG, "setRouting: route=[" + MediaSession.AudioRouteNames.nameOf(route) + "]");
        // Passes the route to the sound library's setMode; audio must already have been created.
        this.audio.setMode(route);
    }

    @Override
    public String modifyUserAgent(String ua) {
        // Returns the user agent unchanged.
        return ua;
    }

    public void setStringConfig(int paramId, String value) {
        this.configManager.setStringFor("spitz.call", paramId, value);
    }

    @Override
    public boolean shouldAccept(SipAddress caller) {

        Logger.info(TAG, "beforeInvited. caller=[" + caller + "]");

        return this.listener.onReceivingInvite(caller);
    }

    public void resumeAudio() {
        this.audio.close();
    }

    @Override
    public void onDialogState(DialogMessage message) {
    }

    /**
     * Stops the sending process of the sound library.
     */
    public void pauseAudio() {
        this.audio.stopSending();
    }

    @Override
    public Object getConfigValue(String key, int type) {
        // Delegates to ConfigUtils with the application context held since construction.
        return ConfigUtils.getConfig(this.context, key, type);
    }

    @Override
    public void onGroupSession(CallSession sipSession) {
        Logger.info(TAG, "onAccepted. caller=[" + sipSession.getRemoteNameAddress() + "]");

        Call call = new Call(this, sipSession);
        this.listener.onAccepted(call);
    }

    @Override
    public boolean isAcceptable(String value) {
        // Always returns true.
        return true;
    }

    @Override
    public AkaParams authenticate(byte[] challenge, byte[] token) {
        // Always returns null.
        return null;
    }

    @Override
    public void onFrameworkEvent(FrameworkEvent event) {
    }

    @Override
    public void onRejected(SipAddress caller, SipRequest request) {
        Logger.info(TAG, "onRejectedInvite. caller=[" + caller + "]");

        this.rejectHandler.placeCall(this.context, this, caller, request);
    }

    @Override
    public boolean isBlocked(String value) {
        // Always returns false.
        return false;
    }

    @Override
    public int getRejectCode(SipAddress caller) {
        // Always returns 0.
        return 0;

    }

    @Override
    public boolean onParamReceived(String name, int value) {
        // Always returns false.
        return false;
    }

    @Override
    public void onFrameworkNotice(FrameworkNotice notice) {
        Logger.info(TAG, "onFrameworkNotice. notice=[" + notice + "]");

        switch (notice.getType()) {
            case 21:
                this.busConnected = true;
                if (this.listener != null) {
                    this.listener.onBusConnected();
                }
                break;
            case 22:
                this.busConnected = false;
                if (this.listener != null) {
                    this.listener.onBusDisconnected();
                }
                break;
        }
    }

    @Override
    public AuthIdentity getAuthIdentity(String name, String realm, String user, boolean refresh) {
        return null;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return null;
    }

    @Override
    public boolean requestWakeLock(String lockName) {
        return this.logger.acquire(lockName, WakeLockManager.TYPE_PARTIAL);
    }

    @Override
    public boolean requestLimitedWakeLock(String lockName, int timeOut) {
        // Same as requestWakeLock, but the lock is limited by the given timeout.
        return this.logger.acquireLimited(lockName, WakeLockManager.TYPE_PARTIAL, timeOut);
    }

    @Override
    public boolean releaseWakeLock(String lockName) {
        // Releases the lock taken by requestWakeLock or requestLimitedWakeLock under the same
        // name.
        return this.logger.release(lockName, WakeLockManager.TYPE_PARTIAL);
    }

    /**
     * Releases all call handles.
     */
    public void shutdownCallService() {
        // Leaves currentCall in place.
        this.callService.releaseSessions();
    }

    /**
     * Synchronized so that concurrent callers cannot both start the bus; it starts busMgr only
     * when no master connection is reported, so calling it while connected does nothing.
     */
    public synchronized void connectFrameworkBus() {
        Logger.debug(TAG, "connectFrameworkBus isBusConnected: " + isBusConnected());
        if (!isBusConnected()) {
            this.busMgr.start(this.context, this.connectOnStart);
        }
    }

    /**
     * Binds to the IMS service.
     */
    public void connectImsService(Call call) {
        Logger.debug(TAG, "connectImsService");
        this.serviceConnection.setCall(call);
        this.context.bindService(this.serviceIntentProvider.getBeagleIntent(this.context), this.serviceConnection, 0);
    }

    /**
     * Called when bound to the IMS service; reports a pending cancel and unbinds.
     */
    public void onImsServiceConnected(Call call) {
        Logger.debug(TAG, "connectedImsService: IBeagle=[" + this.imsService + "]");
        if (this.imsService != null) {
            try {
                Logger.debug(TAG, "IBeagle: isCanceled=" + this.imsService.isActive());

                if (this.imsService.isActive()) {
                    this.listener.onFailed(call, 487, "PendingCancelDone");
                }
            } catch (Exception e) {
                Logger.error(TAG, "connectedImsService: ImsService access failed", e);
            }
        }
        this.context.unbindService(this.serviceConnection);
    }

    /**
     * @return the count of the current call handle.
     */
    public int getSessionCount() {
        return this.callService.getSessionCount();
    }

    /**
     * Create a call URI.
     *
     * @param target uri string.
     * @return the call target URI.
     */
    public SipUri createUri(String target) {

        SipUri targetDomain;
        SipUri homeDomain;

        try {
            targetDomain = (SipUri) this.configManager.getPayload(327682);
            homeDomain = (SipUri) this.configManager.getPayload(327681);

            return this.rejectHandler.resolveCallee(target, targetDomain, homeDomain);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to create URI", e);
        }
        return null;
    }
}
