package com.altaria.android.ims.core.admin;

import com.altaria.android.ims.call.BasePreferenceActivity;
import app.notification.ResourceRegistry;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import app.voip.bridge.IntentActions;
import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

/**
 * Mirrors the user identity settings (display name, private and public user ids, home domain)
 * between the preference screen and ImsSettingsHandler, with the same direction convention as
 * ImsAuthPrefActivity.
 */
public class ImsUserPrefActivity extends BasePreferenceActivity implements IntentActions {
    private static final String TAG = "ImsUserPrefActivity";

    private SharedPreferences prefs;
    private ImsSettingsHandler settings;
    private UserPrefChangeListener changeListener = new UserPrefChangeListener();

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
        if ("pref_app_display".equals(prefKey)) {
            syncEditText(prefKey, "beagle", 1245189, isToReg);
        } else if ("pref_private_uid".equals(prefKey)) {
            syncEditText(prefKey, "framework", 196615, isToReg);
        } else if ("pref_public_uid".equals(prefKey)) {
            syncEditText(prefKey, "framework.core", 327681, isToReg);
        } else if ("pref_home_domain".equals(prefKey)) {
            syncEditText(prefKey, "framework", 327681, isToReg);
        }
    }

    private void syncAll() {
        syncPref("pref_app_display", false);
        syncPref("pref_private_uid", false);
        syncPref("pref_public_uid", false);
        syncPref("pref_home_domain", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setPreferenceFragment(ResourceRegistry.PrefScreenIds.userPreferences());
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

    private class UserPrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Logger.debug(TAG, "onSharedPreferenceChanged; key=[" + key + "]");
            if (key == null) return;
            syncPref(key, true);
            setResult(1001);
        }
    }
}
