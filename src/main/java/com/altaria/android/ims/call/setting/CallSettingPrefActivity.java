/*
 * Preference screen that mirrors one boolean setting, kept in a SettingStore, as the two-value
 * list pref_privacy_mode. refreshPreferences copies the stored flag into the list when the host is
 * ready. PrefChangeListener, registered only between onResume and onPause, writes a changed list
 * value back to the store. Both paths refresh the list summary.
 */
package com.altaria.android.ims.call.setting;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import app.call.SettingStore;
import app.util.Logger;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

public class CallSettingPrefActivity extends BasePreferenceActivity {
    private PrefChangeListener prefListener = new PrefChangeListener();
    private SettingStore settingStore;

    private SharedPreferences preferences;

    /**
     * Picks the summary for a list value: "none" and "id" have their own texts, and any other
     * value, null included, falls back to the default summary.
     */
    private static int getSummaryResId(String str) {
        return "none".equals(str) ? ResourceIds.StringIds.privacyModeNoneSummary() : "id".equals(str) ? ResourceIds.StringIds.privacyModeIdSummary() : ResourceIds.StringIds.privacyModeDefaultSummary();
    }

    /**
     * With fromChange false the list value is derived from the stored flag, true giving "id" and
     * false giving "none". With fromChange true the list value is taken as the user's choice and
     * saved to the store. Keys other than pref_privacy_mode are ignored.
     */
    private void updatePreference(SharedPreferences sharedPreferences, String str, boolean fromChange) {
        boolean isIdMode;
        if ("pref_privacy_mode".equals(str)) {
            ListPreference listPreference = (ListPreference) findPreferenceByKey(str);
            // 131073 is the setting key of the privacy mode flag
            if (!fromChange) {
                listPreference.setValue(this.settingStore.getBooleanSetting(131073) ? "id" : "none");
            }
            String value = listPreference.getValue();
            listPreference.setSummary(getString(getSummaryResId(value)));
            if (fromChange) {
                // The match ignores case, so "ID" also sets the flag, and any other value, "none"
                // included, clears it.
                isIdMode = "id".equalsIgnoreCase(value);
                this.settingStore.setSettingFlag(131073, isIdMode);
            }
        }
    }

    private void refreshPreferences() {
        updatePreference(this.preferences, "pref_privacy_mode", false);
    }

    @Override
    public void onHostReady() {
        refreshPreferences();
    }

    @Override
    public void onCreate(Bundle bundle) {
        Logger.info("CallSettingPrefActivity", "onCreate");
        super.onCreate(bundle);
        setPreferenceFragment(ResourceIds.LayoutResources.callSettingPreferences());
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.settingStore = new SettingStore(this, "spitz.call", 2);
    }

    @Override
    public void onPause() {
        Logger.info("CallSettingPrefActivity", "onPause");
        super.onPause();
        this.preferences.unregisterOnSharedPreferenceChangeListener(this.prefListener);
    }

    @Override
    public void onResume() {
        Logger.info("CallSettingPrefActivity", "onResume");
        super.onResume();
        this.preferences.registerOnSharedPreferenceChangeListener(this.prefListener);
    }

    private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private PrefChangeListener() {
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
            Logger.info("CallSettingPrefActivity", "onSharedPreferenceChanged; key=[" + str + "]");
            // Changes reported without a key are ignored.
            if (str == null) {
                return;
            }
            updatePreference(sharedPreferences, str, true);
        }
    }
}
