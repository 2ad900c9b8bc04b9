package com.altaria.android.ims.call;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.altaria.android.ims.call.setting.PushCallActivity;
import com.garrebex.voip.android.net.ConnectionFactory;
import com.garrebex.voip.android.net.NetworkManager;
import com.garrebex.voip.android.net.NetworkMonitor;

import java.util.List;

import account.AccountResolver;
import app.call.ComUtil;
import app.state.PushStateStore;
import app.voip.bridge.ImsServiceLauncher;
import app.voip.bridge.ImsSettingsHandler;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsDatabase;
import ims.ui.ImsConstants;
import ims.ui.ImsController;
import ims.ui.PrefKeys;
import sip.core2.ConfigStore;

/**
 * Application base of the 050 app: it holds the app's state store (push, contract and call
 * records) and the network monitor, tells the UI process from the service process, and keeps the
 * flags of the push-call setting exchange.
 */
public abstract class BaseComApplication extends SpitzApplication {
    private PushStateStore pushStateStore;
    private NetworkMonitor networkMonitor;

    private static boolean pushCallReceived;
    private static boolean sendingPushCallSetting;
    private static boolean pushCallSettingSentOnStartup;

    /** The running application, for the static lookups the IMS service makes. */
    private static BaseComApplication instance;

    /**
     * Reads a setting from the settings store for the configuration objects (CoreConfig), typed
     * by the key's type bits as ConfigBase reads it. Null when the setting is not stored.
     */
    public static class SettingsAccessor implements ConfigStore {
        private final Context context;

        public SettingsAccessor(Context context) {
            this.context = context;
        }

        @Override
        public Object getConfigValue(String enablerId, int key) {
            ImsSettingsItem item = SettingsDatabase.getItem(context, enablerId, key);
            if (item == null) {
                return null;
            }
            try {
                switch ((key >> 16) & 0x0f) {
                    case 1:
                        return item.getIntValue();
                    case 2:
                        return item.getBoolValue();
                    case 3:
                        return item.getStringValue();
                    case 4:
                        return item.getInetAddressValue();
                    case 5:
                        return item.getImsUriValue();
                    case 7:
                        return item.getLongValue();
                    default:
                        return null;
                }
            } catch (Exception e) {
                // A stored address or URI that does not parse counts as no value.
                return null;
            }
        }
    }

    /**
     * The main screen's link to the call side: attaching a screen brings a call that is in
     * progress to the front.
     */
    public interface CallAttachment {
        void attach(Activity activity);
    }

    /** Settings steps of a start, run once the defaults are written (ComApplication.initSettings). */
    public class SettingsManager {
        /** Drops the cached settings, so the reads that follow see the defaults just written. */
        public void prepare() {
            SettingsDatabase.clearNonReadonlyCache();
        }

        /** Brings the stored settings into the VoIP configuration. */
        public void initialize(Context context) {
            applyVoipSettings();
        }
    }

    /** The SIP account the settings describe; update reads it again after the settings changed. */
    public class VoipSettings {
        public void update() {
            AccountResolver.update(BaseComApplication.this);
        }
    }

    /** What the IMS service does once it has initialised its settings. */
    public class ServiceComponent {
        public void reloadSettings() {
            getNetworkMonitor().reloadSettings();
        }

        public void applySettings(Context context, boolean needClear) {
            if (needClear) {
                SettingsDatabase.clearNonReadonlyCache();
            }
            applyVoipSettings();
            AccountResolver.update(context);
        }
    }

    /** Applies settings changed on a settings screen (number, nickname, public user id). */
    public class SettingsController {
        public void applySettings(Context context) {
            applyVoipSettings();
            AccountResolver.update(context);
        }
    }

    /** Registration values changed: the IMS service restarts, so it registers with them. */
    public class RegistrationController {
        public void onPcscfAddressChanged(Context context) {
            restartImsService(context);
        }

        public void onPublicUserIdChanged(Context context) {
            AccountResolver.update(context);
            restartImsService(context);
        }
    }

    /** The privacy policy this build carries (getUpdateDate) is the one agreed to. */
    public class PolicyManager {
        public void applyPolicyUpdate() {
            ComUtil.updatePrivacyPolicyAgreementVersion(BaseComApplication.this, getUpdateDate());
        }
    }

    /** The VoIP settings controller (key 12) loads the stored values into the VoIP configuration. */
    private void applyVoipSettings() {
        ImsController controller = (ImsController) getObject(12);
        if (controller != null) {
            controller.stop();
        }
    }

    private void restartImsService(Context context) {
        ImsServiceLauncher launcher = (ImsServiceLauncher) getObject(1);
        Intent intent = launcher.getRestartIntent(context);
        if (intent != null) {
            launcher.startForegroundServiceCompat(context, intent);
        }
    }

    public SettingsManager getSettingsManager() {
        return new SettingsManager();
    }

    public VoipSettings getVoipSettings() {
        return new VoipSettings();
    }

    public ServiceComponent getServiceComponent() {
        return new ServiceComponent();
    }

    public SettingsController getSettingsController() {
        return new SettingsController();
    }

    public RegistrationController getRegistrationController() {
        return new RegistrationController();
    }

    public PolicyManager getPolicyManager() {
        return new PolicyManager();
    }

    /** The call side the main screen attaches to. */
    public abstract CallAttachment getCallController();

    /**
     * The SIP user of the account, or null while none is set. (Context.getUserId is the
     * platform's user number, hence the name.)
     */
    public String getAccountUserId() {
        String user = ImsSettingsHandler.loadString(this, ImsConstants.LABEL, PrefKeys.SIP_USER);
        return (user == null || user.isEmpty()) ? null : user;
    }

    /** A string resource of this app by its name, or null where there is none. */
    public static String lookupString(String key) {
        BaseComApplication app = instance;
        if (app == null || key == null) {
            return null;
        }
        int id = app.getResources().getIdentifier(key, "string", app.getPackageName());
        return id == 0 ? null : app.getString(id);
    }

    /** A flag resource of this app by its name: true only for "true". */
    public static boolean lookupFlag(String key) {
        return Boolean.parseBoolean(lookupString(key));
    }

    @Override
    public void onCreate() {
        instance = this;
        // The store is in place before the resolvers that subclasses set up in onCreate.
        setPushStateStore(new PushStateStore(this));
        super.onCreate();
    }

    public PushStateStore getPushStateStore() {
        return pushStateStore;
    }

    protected void setPushStateStore(PushStateStore pushStateStore) {
        this.pushStateStore = pushStateStore;
    }

    /** The monitor of the network quality, measured through this app's connection factory. */
    public synchronized NetworkMonitor getNetworkMonitor() {
        if (networkMonitor == null) {
            networkMonitor = new NetworkMonitor(this, createConnectionFactory(this));
        }
        return networkMonitor;
    }

    public NetworkManager getNetworkManager() {
        return NetworkManager.getInstance(this);
    }

    /** True in the process that runs the IMS service, whose name is the package name plus a suffix. */
    protected boolean isInServiceProcess() {
        return !getPackageName().equals(Application.getProcessName());
    }

    /**
     * The number of a privacy policy version, written as its date (e.g. "20230201"); -1 for no
     * version or one that is not a number.
     */
    public int getVersionNumber(String version) {
        if (version == null) {
            return -1;
        }
        try {
            return Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The date of the privacy policy this build carries, as "yyyyMMdd". */
    public abstract String getUpdateDate();

    public abstract boolean isSupportedFragment(Fragment fragment);

    protected abstract ConnectionFactory createConnectionFactory(Context context);

    /**
     * The TLS cipher suites the HTTP clients offer; null leaves the platform's defaults.
     */
    public static List<String> getHttpConfig(Context context) {
        return null;
    }

    public static void setPushCallReceived(boolean received) {
        pushCallReceived = received;
    }

    public static synchronized boolean isSendingPushCallSetting() {
        return sendingPushCallSetting;
    }

    public static synchronized void setSendingPushCallSetting(boolean sending) {
        sendingPushCallSetting = sending;
    }

    public static boolean isPushCallSettingSentOnStartup() {
        return pushCallSettingSentOnStartup;
    }

    public static void setPushCallSettingSentOnStartup(boolean sent) {
        pushCallSettingSentOnStartup = sent;
    }

    /** Before the push-call server is asked again for the setting: no push call counted as received yet. */
    public void preparePushCallSetting() {
        setPushCallReceived(false);
    }

    /**
     * End of a push-call setting exchange: a critical error is shown on the push-call screen,
     * which is started with it.
     */
    public void onPushCallSettingFinished(String timing, String criticalErrorMessage) {
        if (TextUtils.isEmpty(criticalErrorMessage)) {
            return;
        }
        Intent intent = new Intent(this, PushCallActivity.class);
        intent.putExtra("push_call_error_message", criticalErrorMessage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
