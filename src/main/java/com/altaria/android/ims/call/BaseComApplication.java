package com.altaria.android.ims.call;

import android.app.Application;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.garrebex.voip.android.net.ConnectionFactory;
import com.garrebex.voip.android.net.NetworkManager;
import com.garrebex.voip.android.net.NetworkMonitor;

import java.util.List;

import app.state.PushStateStore;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsDatabase;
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

    @Override
    public void onCreate() {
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
}
