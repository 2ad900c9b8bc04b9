/*
 * Edits four integer debug settings of the network monitor through an EditTextPreference screen.
 * When the screen is ready, each field is loaded from ImsSettingsHandler and given a summary. Each
 * later edit comes back through the shared-preference listener and is written to
 * ImsSettingsHandler only if the value differs from the stored one. On destroy, the application's
 * network monitor reloads its settings so that edits made here take effect.
 */
package com.garrebex.voip.android.net;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds.LayoutResources;
import com.altaria.android.ims.call.ResourceIds.StringIds;

import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

import ims.ui.PrefKeys;
import ims.ui.ImsConstants;

/**
 * Activity of Debug settings about monitoring
 */
public class MonitoringDebugSettingActivity extends BasePreferenceActivity
                                            implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The Preference object
     */
    private SharedPreferences preferences;

    /**
     * Monitor Settings
     */
    private ImsSettingsHandler monitorSettings;

    /**
     * Synchronize integer-value settings
     * @param key the key of setting
     * @param defval the ID of the monitor setting
     * @param save the flag to save or not
     * @return the flag changed or not
     */
    private boolean syncIntSetting(String key, int defval, boolean save) {
        // A null result, meaning the key is not on the screen, skips all work and returns false.
        EditTextPreference pref = (EditTextPreference)findPreferenceByKey(key);
        boolean changed = false;
        if (pref != null) {
            if (!save) {
                // Load direction: the value stored under the PrefKeys constant replaces the field
                // text. changed is set when the text was empty or differed, e.g. stored 30 and
                // text "20".
                int val = monitorSettings.getIntValue(ImsConstants.LABEL, defval);
                String prev = pref.getText();
                if(prev == null || prev.length() == 0 || val != Integer.valueOf(prev)) {
                    changed = true;
                }
                // setText persists the value, and because the listener is registered in onCreate,
                // this comes back through onSharedPreferenceChanged with save true. That save
                // finds the stored value equal and writes nothing.
                pref.setText(Integer.toString(val));
            }
            
            // The summary labels the field " (default)" when its value equals this one.
            int went = monitorSettings.getInt(ImsConstants.LABEL, defval);
            String sval = pref.getText();
            int val = went;
            // Example: went 10 and text "abc" throws, so the text is reset to "10" and the summary
            // is "10 (default)". Empty text also shows "10 (default)".
            if(sval != null && sval.length() != 0) {
                try {
                    val = Integer.valueOf(sval);
                } catch (NumberFormatException e) {
                    sval = String.valueOf(went);
                    pref.setText(sval);
                }
            }else {
                sval = String.valueOf(went);
            }
            pref.setSummary(sval + ((val==went) ? " (default)" : ""));
            
            if(save) {
                // Save direction: compares against the currently stored value, e.g. stored 30 and
                // entered 45 writes 45 and returns true. An equal value writes nothing.
                int prev = monitorSettings.getIntValue(ImsConstants.LABEL, defval);
                if (val != prev) {
                    monitorSettings.setInt(ImsConstants.LABEL, defval, val);
                    changed = true;
                }
                
            }
        }
        
        return changed;
    }

    /**
     * Refresh UI
     */
    /** The preference screen is up: its values are loaded now. */
    @Override
    public void onHostReady() {
        refreshPreferences();
    }

    public void refreshPreferences()
    {
        // Load path for each of the four fields, pairing the preference key string with the
        // PrefKeys constant that identifies it in ImsSettingsHandler.
        syncIntSetting(this.getString(StringIds.monitorDebugFirstKey()), PrefKeys.MONITOR_DEBUG_FIRST, false);
        syncIntSetting(this.getString(StringIds.monitorDebugSecondKey()), PrefKeys.MONITOR_DEBUG_SECOND, false);
        syncIntSetting(this.getString(StringIds.monitorDebugThirdKey()), PrefKeys.MONITOR_DEBUG_THIRD, false);
        syncIntSetting(this.getString(StringIds.monitorDebugFourthKey()), PrefKeys.MONITOR_DEBUG_FOURTH, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields can only be found once this fragment's screen is up, which is why loading
        // waits for onHostReady.
        this.setPreferenceFragment(LayoutResources.monitoringDebugSettings());

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before onHostReady runs, so the load-time setText calls are also delivered to
        // onSharedPreferenceChanged.
        this.preferences.registerOnSharedPreferenceChangeListener(this);

        this.monitorSettings = new ImsSettingsHandler(this);
    }

    @Override
    protected void onDestroy() {
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
        BaseComApplication app = (BaseComApplication)getApplication();
        // Makes the network monitor pick up any integers written while this screen was open.
        app.getNetworkMonitor().reloadSettings();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String key)
    {
        Logger.verbose("MonitoringSettingActivity", "onSharedPreferenceChanged; key=[" + key + "]");
        // Guards the equals calls below against a null key, which matches no field.
        if(key == null) {
            return;
        }

        // Only the field whose key changed is saved. The checks do not return early, but the four
        // keys are separate strings.
        if (key.equals(this.getString(StringIds.monitorDebugFirstKey()))) {
            syncIntSetting(this.getString(StringIds.monitorDebugFirstKey()), PrefKeys.MONITOR_DEBUG_FIRST, true);
        }

        if (key.equals(this.getString(StringIds.monitorDebugSecondKey()))) {
            syncIntSetting(this.getString(StringIds.monitorDebugSecondKey()), PrefKeys.MONITOR_DEBUG_SECOND, true);
        }

        if (key.equals(this.getString(StringIds.monitorDebugThirdKey()))) {
            syncIntSetting(this.getString(StringIds.monitorDebugThirdKey()), PrefKeys.MONITOR_DEBUG_THIRD, true);
        }

        if (key.equals(this.getString(StringIds.monitorDebugFourthKey()))) {
            syncIntSetting(this.getString(StringIds.monitorDebugFourthKey()), PrefKeys.MONITOR_DEBUG_FOURTH, true);
        }

    }

}
