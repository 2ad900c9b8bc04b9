/*
 * Binds the media settings screen's check boxes, numeric text fields and numeric list preferences
 * to call settings, with one setting code per preference key. On load (onHostReady), every listed
 * key is copied from the settings store into its widget. On a user edit, the change listener sends
 * that key down the same handler, which writes the widget value to the store and pushes it to
 * CallControl. Each apply method also rewrites the summary, tagging a value equal to the store's
 * default with " (default)". The listener is attached only while the screen is resumed.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.util.SecureListPreference;

import app.util.Logger;

import app.call.SettingStore;

import app.sound.CallControl;

public class Com9909Activity extends BasePreferenceActivity {
    final static String TAG = "Com9909Activity";

    private final VoipPrefListener prefListener = new VoipPrefListener();
    /**
     * Opened in onCreate; every apply method reads and writes through it.
     */
    private SettingStore config;

    /**
     * Returns the box's state after the step, or false when the screen has no such box. On load,
     * the stored flag is copied into the box; on change, the box's state is saved and synced.
     */
    private boolean applyCheckBoxPref(String key, int code, boolean isValueChanged) {
        boolean bVal = false;

        CheckBoxPreference checkBox = (CheckBoxPreference) findPreferenceByKey(key);
        if (checkBox != null) {
            if (!isValueChanged) {
                checkBox.setChecked(config.getBooleanSetting(code));
            }

            bVal = checkBox.isChecked();
            if (isValueChanged) {
                config.setSettingFlag(code, bVal);
                CallControl.syncBoolConfig(code, bVal);
            }
        }

        return bVal;
    }

    /**
     * Returns -1 when the preference is absent. Text that does not parse as an int is replaced
     * by the stored value.
     */
    private int applyIntEditPref(String key, int code, boolean isValueChanged) {
        int iVal = -1;

        EditTextPreference editText = (EditTextPreference) findPreferenceByKey(key);
        if (editText != null) {
            if (!isValueChanged) {
                editText.setText(Integer.toString(config.getIntValue(code)));
            }

            // getIntSetting gives the value the summary treats as the default, while getIntValue
            // gives the current stored value. For example, with a default of 40 and text "40", the
            // summary reads "40 (default)".
            int keydefault = config.getIntSetting(code);
            String sval = editText.getText();
            try {
                iVal = Integer.valueOf(sval);
            } catch (NumberFormatException e) {
                // On the change path this stored value is then saved and synced again, so bad text
                // leaves the setting as it was.
                iVal = config.getIntValue(code);
                sval = Integer.toString(iVal);
                editText.setText(sval);
            }
            if (iVal == keydefault) {
                sval = sval + " (default)";
            }
            editText.setSummary(sval);

            if (isValueChanged) {
                config.setSettingInt(code, iVal);
                CallControl.syncIntConfig(code, iVal);
            }
        }

        return iVal;
    }

    /**
     * Works like applyIntEditPref, but the list value is parsed as an int and the summary shows
     * the selected entry's label rather than the number, with " (default)" appended when the value
     * matches the default.
     */
    private int applyListIntPref(String key, int code, boolean isValueChanged) {
        int iVal = -1;

        SecureListPreference pref = (SecureListPreference) findPreferenceByKey(key);
        if (pref != null) {
            if (!isValueChanged) {
                pref.setEncryptedValue(Integer.toString(config.getIntValue(code)));
            }

            int keydefault = config.getIntSetting(code);
            String sval = pref.getDecryptedValue();
            iVal = Integer.valueOf(sval);
            sval = pref.getEntry().toString();
            if (iVal == keydefault) {
                sval = sval + " (default)";
            }
            pref.setSummary(sval);

            if (isValueChanged) {
                config.setSettingInt(code, iVal);
                CallControl.syncIntConfig(code, iVal);
            }
        }

        return iVal;
    }

    private class VoipPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Logger.info(TAG, "onSharedPreferenceChanged; key=[" + key + "]");
            if (key == null) {
                return;
            }

            handleVoipPrefChanged(prefs, key, true);
        }
    }

    /**
     * Maps each preference key to its setting code and to the apply method for its widget type;
     * keys not listed here fall through with no effect.
     */
    private void handleVoipPrefChanged(SharedPreferences prefs, String key, boolean isValueChanged) {
        int code = -1;

        if ("pref_jitter_size".equals(key)) {
            code = 65558;
            applyIntEditPref("pref_jitter_size", code, isValueChanged);
        } else if ("pref_recovery_start".equals(key)) {
            code = 65559;
            applyIntEditPref("pref_recovery_start", code, isValueChanged);
        } else if ("pref_recovery_stop".equals(key)) {
            code = 65560;
            applyIntEditPref("pref_recovery_stop", code, isValueChanged);
        } else if ("pref_packet_time".equals(key)) {
            code = 65556;
            applyListIntPref("pref_packet_time", code, isValueChanged);
        } else if ("pref_send_gain".equals(key)) {
            code = 65583;
            applyIntEditPref("pref_send_gain", code, isValueChanged);
            // Runs after the apply, so the field still shows its stored value and summary, but the
            // user can never edit it.
            findPreferenceByKey("pref_send_gain").setEnabled(false);
        } else if ("pref_receive_gain".equals(key)) {
            code = 65584;
            applyIntEditPref("pref_receive_gain", code, isValueChanged);
            findPreferenceByKey("pref_receive_gain").setEnabled(false);
        } else if ("pref_echo_reduction".equals(key)) {
            code = 131097;
            applyCheckBoxPref("pref_echo_reduction", code, isValueChanged);
        } else if ("pref_enhance_mode".equals(key)) {
            code = 65598;
            applyListIntPref("pref_enhance_mode", code, isValueChanged);
        } else if ("pref_call_monitor".equals(key)) {
            code = 65587;
            // The list value decides whether the six monitoring fields below are editable. A value
            // of 0 disables them all; any other value enables them, including -1 from a missing
            // list.
            int iVal = applyListIntPref("pref_call_monitor", code, isValueChanged);
            boolean enable;
            if (iVal == 0) {
                enable = false;
            } else {
                enable = true;
            }

            findPreferenceByKey("pref_attention_thr").setEnabled(enable);
            findPreferenceByKey("pref_caution_thr").setEnabled(enable);
            findPreferenceByKey("pref_loss_seq").setEnabled(enable);
            findPreferenceByKey("pref_good_seq").setEnabled(enable);
            findPreferenceByKey("pref_error_count").setEnabled(enable);
            findPreferenceByKey("pref_report_hang").setEnabled(enable);
        } else if ("pref_attention_thr".equals(key)) {
            code = 65588;
            applyIntEditPref("pref_attention_thr", code, isValueChanged);
        } else if ("pref_caution_thr".equals(key)) {
            code = 65589;
            applyIntEditPref("pref_caution_thr", code, isValueChanged);
        } else if ("pref_loss_seq".equals(key)) {
            code = 65590;
            applyIntEditPref("pref_loss_seq", code, isValueChanged);
        } else if ("pref_good_seq".equals(key)) {
            code = 65591;
            applyIntEditPref("pref_good_seq", code, isValueChanged);
        } else if ("pref_error_count".equals(key)) {
            code = 65592;
            applyListIntPref("pref_error_count", code, isValueChanged);
        } else if ("pref_report_hang".equals(key)) {
            code = 65593;
            applyListIntPref("pref_report_hang", code, isValueChanged);
        }
    }

    /**
     * Uses the same key list as the handler. A key left out here is never loaded from the store,
     * and its widget keeps whatever the preference file holds.
     */
    private void applyAllVoipPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        handleVoipPrefChanged(prefs, "pref_jitter_size", false);
        handleVoipPrefChanged(prefs, "pref_recovery_start", false);
        handleVoipPrefChanged(prefs, "pref_recovery_stop", false);
        handleVoipPrefChanged(prefs, "pref_packet_time", false);
        handleVoipPrefChanged(prefs, "pref_send_gain", false);
        handleVoipPrefChanged(prefs, "pref_receive_gain", false);
        handleVoipPrefChanged(prefs, "pref_echo_reduction", false);
        handleVoipPrefChanged(prefs, "pref_enhance_mode", false);
        handleVoipPrefChanged(prefs, "pref_call_monitor", false);
        handleVoipPrefChanged(prefs, "pref_attention_thr", false);
        handleVoipPrefChanged(prefs, "pref_caution_thr", false);
        handleVoipPrefChanged(prefs, "pref_loss_seq", false);
        handleVoipPrefChanged(prefs, "pref_good_seq", false);
        handleVoipPrefChanged(prefs, "pref_error_count", false);
        handleVoipPrefChanged(prefs, "pref_report_hang", false);
    }

    @Override
    public void onHostReady() {
        applyAllVoipPrefs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The handlers read config, so it is assigned before the preference fragment is set.
        config = new SettingStore(this, "spitz.call", 2);

        int resId = ResourceIds.LayoutResources.mediaSettings();
        setPreferenceFragment(resId);
    }

    @Override
    public void onPause() {
        Logger.info(TAG, "onPause");
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onResume() {
        Logger.info(TAG, "onResume");
        super.onResume();
        // Attached on resume and removed on pause, so user edits reach the store only while this
        // screen is in front.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefListener);
    }
}
