/*
 * Edits three boolean monitoring options: whether monitoring is on, the alarm, and incoming-call
 * monitoring. When the screen is ready, the incoming-call option is removed unless
 * VoipSettings.isResourceFlag1 is set. Each remaining checkbox is then loaded from
 * ImsSettingsHandler, and the shared-preference listener is registered. From then on, each
 * checkbox change is saved back to ImsSettingsHandler under its PrefKeys constant. The three sync
 * methods share the same shape: look up the checkbox, then either copy its state into the store or
 * the stored state into it.
 */
package com.garrebex.voip.android.net;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds.LayoutResources;
import com.altaria.android.ims.call.ResourceIds.StringIds;

import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

import ims.ui.PrefKeys;
import ims.ui.ImsConstants;

import voip.settings.VoipSettings;

/**
 * Activity of Monitoring Settings
 */
public class MonitoringSettingActivity extends BasePreferenceActivity
                                       implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Preference
     */
    private SharedPreferences preferences;

    /**
     * Monitor Setting
     */
    protected ImsSettingsHandler monitorSettings;

    /**
     * Synchronize alarm setting
     * @param save the flag to save or not
     */
    private void syncMonitorAlarm(boolean save)
    {
        // Returns without loading or saving when the checkbox is not on the screen.
        CheckBoxPreference pref = (CheckBoxPreference)findPreferenceByKey(this.getString(StringIds.monitorAlarmKey()));
        if(pref == null) {
            return;
        }
        boolean bval = false;
        // save true copies the checkbox state into the store. save false copies the stored state
        // onto the checkbox.
        if(save) {
            bval = pref.isChecked();
            monitorSettings.setBoolean(ImsConstants.LABEL, PrefKeys.MONITOR_ALARM, bval);
            Logger.debug("MonitoringSettingActivity", "refreshMonitorAlarm: saved bval=[" + bval + "]");
        }else {
            bval = monitorSettings.getBoolean(ImsConstants.LABEL, PrefKeys.MONITOR_ALARM);
            pref.setChecked(bval);
            Logger.debug("MonitoringSettingActivity", "refreshMonitorCheck: loaded bval=[" + bval + "]");
        }

    }

    /**
     * Synchronize CheckBox Setting
     * @param save the flag to save or not
     */
    private void syncMonitorCheck(boolean save)
    {
        CheckBoxPreference pref = (CheckBoxPreference)findPreferenceByKey(this.getString(StringIds.monitorCheckKey()));
        if(pref == null) {
            return;
        }
        boolean bval = false;
        // Same pattern as syncMonitorAlarm, with an info log line recording whether monitoring was
        // turned on or off.
        if(save) {
            bval = pref.isChecked();
            monitorSettings.setBoolean(ImsConstants.LABEL, PrefKeys.MONITOR_CHECK, bval);
            Logger.debug("MonitoringSettingActivity", "refreshMonitorCheck: saved bval=[" + bval + "]");
            Logger.info("MonitoringSettingActivity", "NetworkMonitor " + (bval ? "ON" : "OFF"));
        }else {
            bval = monitorSettings.getBoolean(ImsConstants.LABEL, PrefKeys.MONITOR_CHECK);
            pref.setChecked(bval);
            Logger.debug("MonitoringSettingActivity", "refreshMonitorCheck: loaded bval=[" + bval + "]");

        }
    }

    /**
     * Synchronize Incoming-call monitor setting
     * @param save the flag to save or not
     */
    private void syncIncomingCheck(boolean save)
    {
        // When isResourceFlag1 is false this option was removed in refreshPreferences before this
        // method runs.
        CheckBoxPreference pref = (CheckBoxPreference)findPreferenceByKey(this.getString(StringIds.monitorIncomingKey()));
        if(pref == null) {
            return;
        }
        boolean bval = false;
        // Saved under PrefKeys.MONITOR_INCOMING, with an info log of the new on or off state.
        if(save) {
            bval = pref.isChecked();
            monitorSettings.setBoolean(ImsConstants.LABEL, PrefKeys.MONITOR_INCOMING, bval);
            Logger.debug("MonitoringSettingActivity", "refreshMonitorIncomingCheck: saved bval=[" + bval + "]");
            Logger.info("MonitoringSettingActivity", "NetworkMonitor(Incoming) " + (bval ? "ON" : "OFF"));
        }else {
            bval = monitorSettings.getBoolean(ImsConstants.LABEL, PrefKeys.MONITOR_INCOMING);
            pref.setChecked(bval);
            Logger.debug("MonitoringSettingActivity", "refreshMonitorIncomingCheck: loaded bval=[" + bval + "]");
        }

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
        // The incoming-call option is taken off the root screen before the loads below, so it is
        // neither shown nor loaded.
        if (!VoipSettings.isResourceFlag1(this)) {
            Preference pf = findPreferenceByKey(this.getString(StringIds.monitorIncomingKey()));
            PreferenceScreen ps = getRootPreferenceScreen();
            ps.removePreference(pf);
        }


        // Loads happen before the listener is registered, so on the first call the setChecked
        // calls here are not sent back as saves.
        syncMonitorCheck(false);
        syncMonitorAlarm(false);
        syncIncomingCheck(false);

        // The preferences field is first set here, not in onCreate, and onDestroy uses it to
        // unregister.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setPreferenceFragment(LayoutResources.monitoringSettings());

        // Created in onCreate, before onHostReady can call the sync methods that use it.
        this.monitorSettings = new ImsSettingsHandler(this);

    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener that refreshPreferences registered.
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String key)
    {
        Logger.verbose("MonitoringSettingActivity", "onSharedPreferenceChanged; key=[" + key + "]");
        // Guards the equals calls below against a null key, which matches no option.
        if(key == null) {
            return;
        }

        // Each key saves only its own checkbox. The incoming-call key can only arrive while that
        // option is on the screen.
        if (key.equals(this.getString(StringIds.monitorCheckKey()))) {
            syncMonitorCheck(true);
        }

        if (key.equals(this.getString(StringIds.monitorAlarmKey()))) {
            syncMonitorAlarm(true);
        }

        if (key.equals(this.getString(StringIds.monitorIncomingKey()))) {
            syncIncomingCheck(true);
        }
    }

}
