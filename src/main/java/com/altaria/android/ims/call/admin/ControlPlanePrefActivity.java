/*
 * Edits call-control settings held in a SettingStore and pushes each saved change to CallControl.
 * Each preference field is keyed by name and maps to a numeric config id. syncPref picks the
 * helper for a key, and the helper either fills the field from the store (writePrefs false) or
 * reads the field and saves it to both the store and CallControl (writePrefs true). onHostReady
 * runs the load pass, and a listener that is active between onResume and onPause runs the save
 * pass for each edited key.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.util.Logger;

import sip.core2.PrefValueParser;

import app.call.SettingStore;

import app.sound.CallControl;

public class ControlPlanePrefActivity extends BasePreferenceActivity {
    /**
     * Forwards each changed key to syncPref in save mode.
     */
    private class ControlPlaneChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Logger.debug(
                    "ControlPlanePrefActivity",
                    "onSharedPreferenceChanged; key=[" + key + "]");

            // A null key, which Android passes when the preferences are cleared, names no field,
            // so nothing is synced.
            if (key == null) {
                return;
            }

            syncPref(prefs, key, true);
        }
    }

    private ControlPlaneChangeListener prefChangeListener = new ControlPlaneChangeListener();
    /**
     * Source of stored values and defaults for every field; created in onCreate and read by each
     * sync helper.
     */
    private SettingStore configStore;

    /**
     * Field text that is not a decimal integer is not saved. Integer.valueOf throws on empty or
     * non-numeric text.
     */
    private void syncIntPref(String key, int configId, boolean writePrefs) {
        EditTextPreference pref = (EditTextPreference) findPreferenceByKey(key);
        if (pref == null) {
            return;
        }

        // Load mode: copy the stored value into the field before it is read back below.
        if (!writePrefs) {
            pref.setText(Integer.toString(configStore.getIntValue(configId)));
        }

        // defVal only decides whether the summary gets the "(default)" marker; invalid text does
        // not fall back to it.
        int defVal = configStore.getIntSetting(configId);
        String str = pref.getText();
        int value;
        try {
            value = Integer.valueOf(str);
        }
        catch (NumberFormatException e) {
            Logger.debug("ControlPlanePrefActivity", "not an integer; key=[" + key + "]");
            return;
        }
        String summary;
        if (value == defVal) {
            summary = str + " (default)";
        }
        else {
            summary = str;
        }
        pref.setSummary(summary);

        // The store and CallControl are updated together, so call control gets the same value that
        // is saved.
        if (writePrefs) {
            configStore.setSettingInt(configId, value);
            CallControl.syncIntConfig(configId, value);
        }
    }

    /**
     * Maps each field key to its config id and helper; keys not listed here are ignored, and prefs
     * is not read by any branch.
     */
    private void syncPref(SharedPreferences prefs, String key, boolean writePrefs) {
        if ("pref_100rel_tag".equals(key)) {
            syncListPref("pref_100rel_tag", 65539, writePrefs);
        }
        else if ("pref_timer_tag".equals(key)) {
            syncListPref("pref_timer_tag", 65540, writePrefs);
        }
        else if ("pref_precondition_tag".equals(key)) {
            syncListPref("pref_precondition_tag", 65541, writePrefs);
        }
        else if ("pref_session_expires".equals(key)) {
            syncIntPref("pref_session_expires", 65542, writePrefs);
        }
        else if ("pref_min_se".equals(key)) {
            syncIntPref("pref_min_se", 65543, writePrefs);
        }
        else if ("pref_auto_drop_timer".equals(key)) {
            syncIntPref("pref_auto_drop_timer", 65544, writePrefs);
        }
        else if ("pref_send_invite_timer".equals(key)) {
            syncIntPref("pref_send_invite_timer", 65545, writePrefs);
        }
        else if ("pref_invite_response_timer".equals(key)) {
            syncIntPref("pref_invite_response_timer", 65546,
                    writePrefs);
        }
        else if ("pref_byecancel_timer".equals(key)) {
            syncIntPref("pref_byecancel_timer", 65547, writePrefs);
        }
        else if ("pref_coverage_out_timer".equals(key)) {
            syncIntPref("pref_coverage_out_timer", 65548,
                    writePrefs);
        }
        else if ("pref_support_handover".equals(key)) {
            // The handover box is handled inline: in load mode it is set from the store's flag,
            // and in save mode its state is saved to the store and CallControl.
            CheckBoxPreference pref = (CheckBoxPreference) findPreferenceByKey("pref_support_handover");
            if (pref != null) {
                if (!writePrefs) {
                    pref.setChecked(configStore.getBooleanSetting(131092));
                }

                boolean value = pref.isChecked();

                if (writePrefs) {
                    configStore.setSettingFlag(131092, value);
                    CallControl.syncBoolConfig(131092, value);
                }
            }
        }
    }

    private void syncAllPrefs() {
        // Load pass for the list and integer fields; prefs is fetched only to fill the syncPref
        // parameter.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        syncPref(prefs, "pref_100rel_tag", false);
        syncPref(prefs, "pref_timer_tag", false);
        syncPref(prefs, "pref_precondition_tag", false);
        syncPref(prefs, "pref_session_expires", false);
        syncPref(prefs, "pref_min_se", false);
        syncPref(prefs, "pref_auto_drop_timer", false);
        syncPref(prefs, "pref_send_invite_timer", false);
        syncPref(prefs, "pref_invite_response_timer", false);
        syncPref(prefs, "pref_byecancel_timer", false);
        syncPref(prefs, "pref_coverage_out_timer", false);
    }

    /**
     * List values are strings made by PrefValueParser.formatValue, lowercased in load mode, and
     * parsed back with parseValue to get the int that is compared and saved. The summary is
     * formatValue of that int, so it shows the formatted form rather than the raw list value.
     */
    private void syncListPref(String key, int configId, boolean writePrefs) {
        ListPreference pref = (ListPreference) findPreferenceByKey(key);
        if (pref == null) {
            return;
        }

        if (!writePrefs) {
            pref.setValue(PrefValueParser.formatValue(configStore.getIntValue(configId)).toLowerCase());
        }

        int defVal = configStore.getIntSetting(configId);
        String str = pref.getValue();
        int value = PrefValueParser.parseValue(str);
        String summary = PrefValueParser.formatValue(value);
        if (value == defVal) {
            summary += " (default)";
        }
        pref.setSummary(summary);

        if (writePrefs) {
            configStore.setSettingInt(configId, value);
            CallControl.syncIntConfig(configId, value);
        }
    }

    @Override
    public void onHostReady() {
        // The fields exist once the host is ready, so the first load from the store happens here
        // rather than in onCreate.
        syncAllPrefs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("ControlPlanePrefActivity", "onCreate");

        super.onCreate(savedInstanceState);

        // Assigned before the fragment is set, since every sync helper reads configStore.
        configStore = new SettingStore(this, "spitz.call", 2);

        setPreferenceFragment(ResourceIds.LayoutResources.getControlPlaneLayout());
    }

    @Override
    public void onPause() {
        Logger.debug("ControlPlanePrefActivity", "onPause");

        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
    }

    @Override
    public void onResume() {
        Logger.debug("ControlPlanePrefActivity", "onResume");

        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Save mode begins only after registration; edits made while paused do not reach the
        // listener.
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
    }
}
