/*
 * Lets the user edit connection and timer settings kept in an ImsSettingsHandler, each stored
 * under ImsConstants.LABEL and a PrefKeys code. onResume creates the handler, loads every key from
 * it into the screen's check boxes and text fields, and only then attaches the change listener.
 * Each later edit goes through handleOssPrefChanged, which saves the value only if it differs from
 * the stored one. When the secure flag, server address, server port or certificate-check setting
 * differs, the remote service is bound and told to remove its HTTP client. onPause removes the
 * listener and then calls AccountResolver.update.
 */
package com.altaria.android.ims.call.admin;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.garrebex.voip.android.com050plus.service.IpphoneRemote;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;

import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

import account.AccountResolver;

import ims.ui.PrefKeys;
import ims.ui.ImsConstants;

import app.jaltatix.ImsServiceResolver;

import oss.OssUtil;

public class Com9912Activity extends BasePreferenceActivity implements
        ImsConstants {

    final static String TAG = "Com9912Activity";

    /**
     * Default shared preferences, fetched in onCreate and used to attach and detach the listener.
     */
    private SharedPreferences prefs;
    /**
     * Recreated on every onResume before any preference is applied. The listener is attached only
     * after that, so every handler finds it set.
     */
    private ImsSettingsHandler configStore;
    private OssPrefListener prefListener = new OssPrefListener();

    private class OssPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        public void onSharedPreferenceChanged(SharedPreferences prefs,
                String key) {
            Logger.info(TAG, "onSharedPreferenceChanged; key=[" + key + "]");
            if (key == null) {
                return;
            }

            handleOssPrefChanged(prefs, key, true);
        }
    }

    /**
     * Returns whether the screen and the store disagreed. On load (shouldUpdate false), it
     * compares the stored flag with the box and then shows the stored flag: a checked box with
     * false stored returns true and becomes unchecked. On change, it saves the box state only when
     * it differs, and returns true in that case. A missing box returns false.
     */
    private boolean applyCheckBoxPref(String key, int code,
            boolean shouldUpdate) {
        boolean bVal = false;

        CheckBoxPreference checkBox = (CheckBoxPreference) findPreferenceByKey(key);
        if (checkBox != null) {
            if (!shouldUpdate) {
                // Called from onResume
                boolean stored = configStore.getBoolean(ImsConstants.LABEL, code);
                if (stored != checkBox.isChecked()) {
                    bVal = true;
                } else {
                    bVal = false;
                }
                checkBox.setChecked(stored);
            }

            boolean checked = checkBox.isChecked();
            if (shouldUpdate) {
                // Called from the change listener
                if (checked != configStore.getBoolean(ImsConstants.LABEL, code)) {
                    configStore.setBoolean(ImsConstants.LABEL, code, checked);
                    bVal = true;
                } else {
                    bVal = false;
                }
            }
        }
        return bVal;
    }

    /**
     * Same as applyIntPrefWithSummary, with the summary shown.
     */
    private boolean applyIntPref(String key, int code, boolean shouldUpdate) {
        return applyIntPrefWithSummary(key, code, shouldUpdate, true);
    }

    /**
     * Returns true when the screen and the store disagreed; returns false for a missing field or
     * unparsable text. On load, an empty field counts as a difference and the stored number is
     * shown. On change, the parsed number is saved only when it differs from the stored one.
     */
    private boolean applyIntPrefWithSummary(String key, int code,
            boolean shouldUpdate, boolean shouldSetSummary) {
        boolean isValueChanged = false;

        EditTextPreference editText = (EditTextPreference) findPreferenceByKey(key);
        if (editText != null) {
            if (!shouldUpdate) {
                // Called from onResume
                int val = configStore.getIntValue(
                        ImsConstants.LABEL, code);
                String s = editText.getText();
                if ((s == null) || (s.length() == 0)) {
                    isValueChanged = true;
                } else {
                    int newVal = Integer.valueOf(s);
                    if (val == newVal) {
                        isValueChanged = false;
                    } else {
                        isValueChanged = true;
                    }
                }
                s = Integer.toString(val);
                editText.setText(s);
            }

            int iVal;
            // The value from getInt is what the summary is compared against for the " (default)"
            // tag, while getIntValue gives the current stored value.
            int keydefault = configStore.getInt(
                    ImsConstants.LABEL, code);
            String sval = editText.getText();
            // Text that does not parse as an int is replaced with the stored value.
            try {
                iVal = Integer.valueOf(sval);
            } catch (NumberFormatException e) {
                // Restores the stored number and returns before the summary is set or anything is
                // saved.
                editText.setText(Integer.toString(configStore.getIntValue(
                        ImsConstants.LABEL, code)));
                return false;
            }
            if (iVal == keydefault) {
                sval = sval + " (default)";
            }
            // pref_confirm_state_timer passes false, so its summary is never changed here.
            if (shouldSetSummary) {
                editText.setSummary(sval);
            }

            if (shouldUpdate) {
                // Called from the change listener
                if (iVal != configStore.getIntValue(
                        ImsConstants.LABEL, code)) {
                    configStore.setInt(
                            ImsConstants.LABEL, code, iVal);
                    isValueChanged = true;
                } else {
                    isValueChanged = false;
                }
            }
        }

        return isValueChanged;
    }

    /**
     * Routes a key to the apply method for its widget and PrefKeys code; isValueChanged false
     * means load and true means a user edit. Only the four connection keys use the result; the
     * others are loaded or saved with no further effect.
     */
    private void handleOssPrefChanged(SharedPreferences prefs, String key,
            boolean isValueChanged) {
        boolean shouldRemoveHttpClient = false;
        if (key.equals("pref_use_oss")) {
            applyCheckBoxPref(
                    "pref_use_oss",
                    PrefKeys.USE_OSS,
                    isValueChanged);
        } else if (key.equals("pref_is_secure")) {
            shouldRemoveHttpClient = applyCheckBoxPref(
                    "pref_is_secure",
                    PrefKeys.IS_SECURE,
                    isValueChanged);
        } else if (key.equals("pref_oss_server_addr")) {
            shouldRemoveHttpClient = applyStringPref(
                    "pref_oss_server_addr",
                    PrefKeys.OSS_SERVER_ADDR,
                    isValueChanged);
        } else if (key.equals("pref_oss_server_port")) {
            shouldRemoveHttpClient = applyIntPref(
                    "pref_oss_server_port",
                    PrefKeys.OSS_SERVER_PORT,
                    isValueChanged);
        } else if (key.equals("pref_is_check_cert")) {
            shouldRemoveHttpClient = applyCheckBoxPref(
                    "pref_is_check_cert",
                    PrefKeys.IS_CHECK_CERT,
                    isValueChanged);
        } else if (key.equals("pref_customer_control_url")) {
            applyStringPref(
                    "pref_customer_control_url",
                    PrefKeys.CUSTOMER_CONTROL_URL,
                    isValueChanged);
        } else if (key.equals("pref_ap_version")) {
            applyStringPref(
                    "pref_ap_version",
                    PrefKeys.AP_VERSION,
                    isValueChanged);
        } else if (key.equals("pref_if_version")) {
            applyStringPref(
                    "pref_if_version",
                    PrefKeys.IF_VERSION,
                    isValueChanged);
        } else if (key.equals("pref_card_info_url")) {
            applyStringPref(
                    "pref_card_info_url",
                    PrefKeys.CARD_INFO_URL,
                    isValueChanged);
        } else if (key.equals("pref_timer_y")) {
            applyIntPref(
                    "pref_timer_y",
                    PrefKeys.TIMER_Y,
                    isValueChanged);
        } else if (key.equals("pref_http_request_timeout")) {
            applyIntPref(
                    "pref_http_request_timeout",
                    PrefKeys.HTTP_REQUEST_TIMEOUT,
                    isValueChanged);
        } else if (key.equals("pref_http_retry_interval")) {
            applyIntPref(
                    "pref_http_retry_interval",
                    PrefKeys.HTTP_RETRY_INTERVAL,
                    isValueChanged);
        } else if (key.equals("pref_confirm_state_timer")) {
            applyIntPrefWithSummary(
                    "pref_confirm_state_timer",
                    PrefKeys.CONFIRM_STATE_TIMER,
                    isValueChanged,
                    false);
        } else {
            // The listener sees every key of the default shared preferences, so a write to any
            // other key while this screen is resumed is logged here.
            Logger.warn(TAG, "Unknown preference key(" + key + ")");
        }
        // Each call binds the service once, so a resume that finds several connection keys out of
        // step binds once per such key.
        if (shouldRemoveHttpClient) {
            // remove current HttpClient
            removeHttpClient();
        }
    }

    /**
     * A key left out here is never loaded from the store, and its field keeps whatever the
     * preference file holds until the user edits it.
     */
    private void applyAllOssPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        handleOssPrefChanged(prefs, "pref_use_oss", false);
        handleOssPrefChanged(prefs, "pref_is_secure", false);
        handleOssPrefChanged(prefs, "pref_oss_server_addr", false);
        handleOssPrefChanged(prefs, "pref_oss_server_port", false);
        handleOssPrefChanged(prefs, "pref_is_check_cert", false);
        handleOssPrefChanged(prefs, "pref_customer_control_url", false);
        handleOssPrefChanged(prefs, "pref_ap_version", false);
        handleOssPrefChanged(prefs, "pref_if_version", false);
        handleOssPrefChanged(prefs, "pref_timer_y", false);
        handleOssPrefChanged(prefs, "pref_http_request_timeout", false);
        handleOssPrefChanged(prefs, "pref_http_retry_interval", false);
        handleOssPrefChanged(prefs, "pref_confirm_state_timer", false);
        handleOssPrefChanged(prefs, "pref_card_info_url", false);
    }

    /**
     * Returns true when the screen and the store disagreed; for the server address, this leads to
     * removing the HTTP client. On load, the stored text is shown; on change, the edited text is
     * saved only if it differs. The summary gets " (default)" when the text equals the value from
     * getString, and TextUtils.equals also treats two nulls as equal.
     */
    private boolean applyStringPref(String key, int code, boolean isValueChanged) {
        boolean shouldRemoveHttpClient = false;

        EditTextPreference editText = (EditTextPreference) findPreferenceByKey(key);
        if (editText != null) {
            if (!isValueChanged) {
                // Called from onResume
                String val = configStore.getStringValue(
                        ImsConstants.LABEL, code);
                String s = editText.getText();
                if (!val.equals(s)) {
                    shouldRemoveHttpClient = true;
                }
                editText.setText(val);
            }

            String sdefault = configStore.getString(
                    ImsConstants.LABEL, code);
            String sval = editText.getText();
            String summary = sval;
            if (TextUtils.equals(sval, sdefault)) {
                summary = sval + " (default)";
            }
            editText.setSummary(summary);

            if (isValueChanged) {
                // Called from the change listener
                if (!sval.equals(configStore.getStringValue(
                        ImsConstants.LABEL, code))) {
                    shouldRemoveHttpClient = true;
                    configStore.setString(
                            ImsConstants.LABEL, code, sval);
                }
            }
        }
        return shouldRemoveHttpClient;
    }

    private void removeHttpClient() {
        bindRemoveHttpClientService();
    }

    /**
     * Binds with BIND_AUTO_CREATE, which starts the service if it is not running. Each connection
     * is used once: it unbinds itself after calling removeHttpClient on connect, or on disconnect.
     * A RemoteException is only logged.
     */
    private void bindRemoveHttpClientService() {
        ImsServiceResolver imsResolver = (ImsServiceResolver) SpitzApplication.getObject(1);
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName cn, IBinder ib) {
                Logger.debug(TAG, "onServiceConnected(removeHttpClient).");
                IpphoneRemote ipphone = IpphoneRemote.IpphoneRemoteCallback.asInterface(ib);
                try {
                    ipphone.removeHttpClient();
                } catch (RemoteException e) {
                    Logger.error(TAG, "Failed to removeHttpClient. ", e);
                }
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName cn) {
                Logger.debug(TAG, "onServiceDisconnected(removeHttpClient).");
                unbindService(this);
            }
        };
        bindService(
                imsResolver.createServiceIntent(this),
                conn,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Fills the AP version field from OssUtil only when the field is empty, so a value already
     * present is kept.
     */
    private void fillDefaultApVersion() {
        EditTextPreference editText = (EditTextPreference) findPreferenceByKey("pref_ap_version");
        String s = editText.getText();
        if (s == null || s.length() == 0) {
            editText.setText(OssUtil.getApVersion(this));
        }
    }

    @Override
    public void onHostReady() {
        // Only the AP version default is filled here; loading from the store happens in onResume.
        fillDefaultApVersion();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceFragment(ResourceIds.LayoutResources.ossSettings());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        // Runs on every pause, after the listener is removed and after this screen's edits have
        // already been saved.
        AccountResolver.update(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        configStore = new ImsSettingsHandler(this);
        // Loading runs before the listener is attached, so the preference writes made while
        // loading are not handled as user edits.
        applyAllOssPrefs();
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }
}
