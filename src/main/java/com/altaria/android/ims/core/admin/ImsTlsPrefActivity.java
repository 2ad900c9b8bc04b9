package com.altaria.android.ims.core.admin;

import com.altaria.android.ims.call.BasePreferenceActivity;
import app.notification.ResourceRegistry;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import app.voip.bridge.IntentActions;
import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

/**
 * Mirrors the TLS settings (transport per network, server certificate checks, cipher suite)
 * between the preference screen and ImsSettingsHandler, with the same direction convention as
 * ImsAuthPrefActivity.
 */
public class ImsTlsPrefActivity extends BasePreferenceActivity implements IntentActions {
    private static final String TAG = "ImsTlsPrefActivity";

    private SharedPreferences prefs;
    private ImsSettingsHandler settings;
    private TlsPrefChangeListener changeListener = new TlsPrefChangeListener();

    private void syncCheckBox(String prefKey, String optionPath, int optionId, boolean isToReg) {
        CheckBoxPreference pref = (CheckBoxPreference) findPreferenceByKey(prefKey);
        if (pref != null) {
            if (!isToReg) { //reg dir.--> child dir.
                pref.setChecked(settings.getBoolean(optionPath, optionId));
            }
            if (isToReg) { //child dir.--> reg dir.
                settings.setBoolean(optionPath, optionId, pref.isChecked());
            }
        }
    }

    private void syncEditText(String prefKey, String optionPath, int optionId, boolean isToReg) {
        EditTextPreference pref = (EditTextPreference) findPreferenceByKey(prefKey);
        if (pref != null) {
            if (!isToReg) { //reg dir.--> child dir.
                pref.setText(settings.getStringValue(optionPath, optionId));
            }
            String curValue = pref.getText();
            pref.setSummary(curValue);
            if (isToReg) { //child dir.--> reg dir.
                settings.setString(optionPath, optionId, curValue);
            }
        }
    }

    private void syncPref(String prefKey, boolean isToReg) {
        if ("pref_tls_transport_3g".equals(prefKey)) {
            syncCheckBox(prefKey, "framework", 131089, isToReg);
        } else if ("pref_tls_transport_wifi".equals(prefKey)) {
            syncCheckBox(prefKey, "framework", 131090, isToReg);
        } else if ("pref_tls_confirm_server_cert".equals(prefKey)) {
            syncCheckBox(prefKey, "framework", 131093, isToReg);
        } else if ("pref_tls_confirm_server_cert_cn".equals(prefKey)) {
            syncCheckBox(prefKey, "framework", 131094, isToReg);
        } else if ("pref_tls_cipher_suite".equals(prefKey)) {
            syncEditText(prefKey, "framework", 196620, isToReg);
        }
    }

    private void syncAll() {
        syncPref("pref_tls_transport_3g", false);
        syncPref("pref_tls_transport_wifi", false);
        syncPref("pref_tls_confirm_server_cert", false);
        syncPref("pref_tls_confirm_server_cert_cn", false);
        syncPref("pref_tls_cipher_suite", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setPreferenceFragment(ResourceRegistry.PrefScreenIds.tlsPreferences());
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        settings = new ImsSettingsHandler(this);
        // loaded before the listener is registered, so the loaded values are not written back
        syncAll();
        prefs.registerOnSharedPreferenceChangeListener(changeListener);
    }

    private class TlsPrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Logger.debug(TAG, "onSharedPreferenceChanged; key=[" + key + "]");
            if (key == null) return;
            syncPref(key, true);
            setResult(1001);
        }
    }
}
