/*
 * Edits voice and call-quality settings held in a SettingStore and pushes each saved change to
 * CallControl. Each preference key maps to a numeric config id and to a helper for check boxes,
 * integer text fields or lists. A helper either loads a field from the store or saves it to the
 * store and CallControl, and it returns the value it handled. syncPref uses those returns to
 * enable or disable dependent fields and to show warning dialogs for some values. onHostReady
 * loads every field, and a listener that is active between onResume and onPause saves each edited
 * key.
 */
package com.altaria.android.ims.call.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.util.Logger;

import app.call.SettingStore;

import app.sound.CallControl;

public class ESoundPrefActivity extends BasePreferenceActivity {
    /**
     * Forwards each changed key to syncPref in save mode; a null key, as passed when the
     * preferences are cleared, is ignored.
     */
    private class ESoundChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Logger.debug(
                    "ESoundPrefActivity",
                    "onSharedPreferenceChanged; key=[" + key + "]");

            if (key == null) {
                return;
            }

            syncPref(prefs, key, true);
        }
    }

    private ESoundChangeListener prefChangeListener = new ESoundChangeListener();
    private SettingStore configStore;

    /**
     * Returns the box state after syncing, or false when the box is missing; in save mode the
     * state goes to the store and CallControl.
     */
    private boolean syncBoolPref(String key, int configId, boolean writePrefs) {
        boolean value = false;
        CheckBoxPreference pref = (CheckBoxPreference) findPreferenceByKey(key);
        if (pref == null) {
            return value;
        }

        if (!writePrefs) {
            pref.setChecked(configStore.getBooleanSetting(configId));
        }

        value = pref.isChecked();

        if (writePrefs) {
            configStore.setSettingFlag(configId, value);
            CallControl.syncBoolConfig(configId, value);
        }

        return value;
    }

    /**
     * Returns -1 when the field is missing or its text is not a decimal integer, so the callers'
     * value > 0 checks skip their warnings.
     */
    private int syncIntPref(String key, int configId, boolean writePrefs) {
        int value = -1;
        EditTextPreference pref = (EditTextPreference) findPreferenceByKey(key);
        if (pref == null) {
            return value;
        }

        // Load mode fills the text from the store; in save mode the user's text is used as it is.
        if (!writePrefs) {
            pref.setText(Integer.toString(configStore.getIntValue(configId)));
        }

        int defVal = configStore.getIntSetting(configId);
        String str = pref.getText();
        try {
            value = Integer.valueOf(str);
        } catch (NumberFormatException e) {
            // Bad text returns before the summary or the store is touched, so the last valid value
            // stays saved.
            return value;
        }
        String summary;
        if (value == defVal) {
            summary = str + " (default)";
        }
        else {
            summary = str;
        }
        pref.setSummary(summary);

        if (writePrefs) {
            configStore.setSettingInt(configId, value);
            CallControl.syncIntConfig(configId, value);
        }

        return value;
    }

    /**
     * Dispatches a key to its helper and config id. Two list keys gate other fields, and two
     * integer keys can raise a warning dialog; these checks run in load mode as well as in save
     * mode.
     */
    private void syncPref(SharedPreferences prefs, String key, boolean writePrefs) {
        if ("pref_jitter_size".equals(key)) {
            syncIntPref("pref_jitter_size", 65558, writePrefs);
        }
        else if ("pref_recovery_start".equals(key)) {
            syncIntPref("pref_recovery_start", 65559, writePrefs);
        }
        else if ("pref_recovery_stop".equals(key)) {
            syncIntPref("pref_recovery_stop", 65560, writePrefs);
        }
        else if ("pref_packet_time".equals(key)) {
            syncListPref("pref_packet_time", 65556, writePrefs);
        }
        else if ("pref_send_gain".equals(key)) {
            syncIntPref("pref_send_gain", 65583, writePrefs);
        }
        else if ("pref_receive_gain".equals(key)) {
            syncIntPref("pref_receive_gain", 65584, writePrefs);
        }
        else if ("pref_echo_reduction".equals(key)) {
            syncBoolPref("pref_echo_reduction", 131093, writePrefs);
        }
        else if ("pref_enhance_mode".equals(key)) {
            syncListPref("pref_enhance_mode", 65598, writePrefs);
        }
        else if ("pref_call_monitor".equals(key)) {
            // A call-monitor value of 0 disables the six threshold fields; any other value,
            // including the -1 returned for a missing list, enables them.
            boolean enabled = syncListPref("pref_call_monitor", 65587, writePrefs) != 0;
            findPreferenceByKey("pref_attention_thr").setEnabled(enabled);
            findPreferenceByKey("pref_caution_thr").setEnabled(enabled);
            findPreferenceByKey("pref_loss_seq").setEnabled(enabled);
            findPreferenceByKey("pref_good_seq").setEnabled(enabled);
            findPreferenceByKey("pref_error_count").setEnabled(enabled);
            findPreferenceByKey("pref_report_hang").setEnabled(enabled);
        }
        else if ("pref_attention_thr".equals(key)) {
            syncIntPref("pref_attention_thr", 65588, writePrefs);
        }
        else if ("pref_caution_thr".equals(key)) {
            syncIntPref("pref_caution_thr", 65589, writePrefs);
        }
        else if ("pref_loss_seq".equals(key)) {
            syncIntPref("pref_loss_seq", 65590, writePrefs);
        }
        else if ("pref_good_seq".equals(key)) {
            syncIntPref("pref_good_seq", 65591, writePrefs);
        }
        else if ("pref_error_count".equals(key)) {
            syncListPref("pref_error_count", 65592, writePrefs);
        }
        else if ("pref_report_hang".equals(key)) {
            syncListPref("pref_report_hang", 65593, writePrefs);
        }
        else if ("pref_rfactor_mode".equals(key)) {
            // Same gating for the three R-factor fields, here with a null check on each lookup.
            boolean enabled = syncListPref("pref_rfactor_mode", 65594, writePrefs) != 0;
            Preference pref;
            pref = (Preference) findPreferenceByKey("pref_rf_echo_level");
            if (pref != null) {
                pref.setEnabled(enabled);
            }
            pref = (Preference) findPreferenceByKey("pref_rf_net_delay");
            if (pref != null) {
                pref.setEnabled(enabled);
            }
            pref = (Preference) findPreferenceByKey("pref_rf_calc_period");
            if (pref == null) {
                return;
            }
            pref.setEnabled(enabled);
        }
        else if ("pref_rf_echo_level".equals(key)) {
            // value > 0 keeps both 0 and the -1 returned for bad text from raising the dialog. The
            // value is saved before the dialog shows, so the dialog only warns. Example: 30 is
            // stored and then the message appears, while 65 shows nothing.
            int value = syncIntPref("pref_rf_echo_level", 65595, writePrefs);
            // Only 5 and 65 are accepted echo levels; warn on anything else.
            if (value > 0
                    && value != 5
                    && value != 65) {
                // The neutral button's listener does nothing; the button only closes the dialog.
                AlertDialog alert = new AlertDialog.Builder(this).setMessage(
                        ResourceIds.StringIds.getEchoLevelMessage()).setNeutralButton(
                        ResourceIds.StringIds.getNeutralLabel(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).create();
                alert.show();
            }
        }
        else if ("pref_rf_net_delay".equals(key)) {
            syncListPref("pref_rf_net_delay", 65596, writePrefs);
        }
        else if ("pref_rf_calc_period".equals(key)) {
            // The value is stored before this check runs, so the dialog only warns. Example: 75 is
            // saved and then the message appears, while 30 shows nothing.
            int value = syncIntPref("pref_rf_calc_period", 65597, writePrefs);
            // Warn when the period is outside 1..60.
            if (value > 0
                    && value < 1 || value > 60) {
                AlertDialog alert = new AlertDialog.Builder(this).setMessage(
                        ResourceIds.StringIds.getCalcPeriodMessage()).setNeutralButton(
                        ResourceIds.StringIds.getNeutralLabel(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).create();
                alert.show();
            }
        }
    }

    /**
     * Loads every field from the store without writing. call_monitor and rfactor_mode also set the
     * enabled state of their dependent fields here, and the echo-level and period checks can show
     * their dialogs during this pass.
     */
    private void syncAllPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        syncPref(prefs, "pref_jitter_size", false);
        syncPref(prefs, "pref_recovery_start", false);
        syncPref(prefs, "pref_recovery_stop", false);
        syncPref(prefs, "pref_packet_time", false);
        syncPref(prefs, "pref_send_gain", false);
        syncPref(prefs, "pref_receive_gain", false);
        syncPref(prefs, "pref_echo_reduction", false);
        syncPref(prefs, "pref_enhance_mode", false);
        syncPref(prefs, "pref_call_monitor", false);
        syncPref(prefs, "pref_attention_thr", false);
        syncPref(prefs, "pref_caution_thr", false);
        syncPref(prefs, "pref_loss_seq", false);
        syncPref(prefs, "pref_good_seq", false);
        syncPref(prefs, "pref_error_count", false);
        syncPref(prefs, "pref_report_hang", false);
        syncPref(prefs, "pref_rfactor_mode", false);
        syncPref(prefs, "pref_rf_echo_level", false);
        syncPref(prefs, "pref_rf_net_delay", false);
        syncPref(prefs, "pref_rf_calc_period", false);
    }

    /**
     * List entries carry decimal integer values: in load mode the stored int is written as a
     * string, and it is parsed back with Integer.valueOf. The summary uses the selected entry's
     * display text. The parsed value is returned so syncPref can gate dependent fields, and -1
     * means the list is missing.
     */
    private int syncListPref(String key, int configId, boolean writePrefs) {
        int value = -1;
        ListPreference pref = (ListPreference) findPreferenceByKey(key);
        if (pref == null) {
            return value;
        }

        if (!writePrefs) {
            pref.setValue(Integer.toString(configStore.getIntValue(configId)));
        }

        int defVal = configStore.getIntSetting(configId);
        String str = pref.getValue();
        value = Integer.valueOf(str);
        String summary = pref.getEntry().toString();
        if (value == defVal) {
            summary += " (default)";
        }
        pref.setSummary(summary);

        if (writePrefs) {
            configStore.setSettingInt(configId, value);
            CallControl.syncIntConfig(configId, value);
        }

        return value;
    }

    @Override
    public void onHostReady() {
        // The fields exist once the host is ready, so the load pass runs here.
        syncAllPrefs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("ESoundPrefActivity", "onCreate");

        super.onCreate(savedInstanceState);

        // Built with the same name and number arguments as in ControlPlanePrefActivity; assigned
        // before the fragment is set, since every helper reads it.
        configStore = new SettingStore(this, "spitz.call", 2);

        setPreferenceFragment(ResourceIds.LayoutResources.getESoundLayout());
    }

    @Override
    public void onPause() {
        Logger.debug("ESoundPrefActivity", "onPause");

        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
    }

    @Override
    public void onResume() {
        Logger.debug("ESoundPrefActivity", "onResume");

        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Save mode starts here; the load pass in onHostReady runs with writes off, so it does not
        // need the listener.
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
    }
}
