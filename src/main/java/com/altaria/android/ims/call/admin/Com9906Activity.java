/*
 * Shows one list preference for the WiFi codec choice and one for the 3G codec choice, and keeps
 * each in step with four stored call settings for that network: two enable flags and two priority
 * numbers. On load (onHostReady), the stored settings are read back into a CodecMode, which is
 * written into the list. When the user picks an entry, the change listener turns the chosen mode
 * into flag and priority writes, each stored in config and pushed to CallControl. The listener is
 * attached only between onResume and onPause, so only edits made while the screen is showing reach
 * the settings.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.util.SecureListPreference;

import app.util.Logger;

import app.call.SettingStore;

import app.sound.CallControl;

public class Com9906Activity extends BasePreferenceActivity {
    final static String TAG = "Com9906Activity";

    /**
     * Settings store opened in onCreate; every read and write below goes through it, so none of
     * the preference handling may run before it is assigned.
     */
    private SettingStore config;
    private CodecPrefListener prefListener = new CodecPrefListener();

    /**
     * List values of the codec preferences; Unknown covers any stored combination that is not one
     * of the other four, and any unrecognised list text.
     */
    enum CodecMode {
        g711_only,
        g729_only,
        g711_g729,
        g729_g711,
        Unknown;

        /**
         * Matching ignores case, so "G711_ONLY" gives g711_only, while null, empty or any other
         * text gives Unknown.
         */
        public static CodecMode fromString(String str) {
            if ("g711_only".equalsIgnoreCase(str)) {
                return g711_only;
            } else if ("g729_only".equalsIgnoreCase(str)) {
                return g729_only;
            } else if ("g711_g729".equalsIgnoreCase(str)) {
                return g711_g729;
            } else if ("g729_g711".equalsIgnoreCase(str)) {
                return g729_g711;
            }
            return Unknown;
        }
    }

    /**
     * A null key is skipped, which Android passes when the whole preference file is cleared.
     */
    private class CodecPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            Logger.info(TAG, "onSharedPreferenceChanged; key=[" + key + "]");
            if (key == null)
            {
                return;
            }

            handleCodecPrefChanged(prefs, key, true);
        }
    }

    /**
     * keys holds, in order, the G711 enable flag, the G729 enable flag, the G711 priority and the
     * G729 priority. The smaller priority number wins: both enabled with G711 at 1 and G729 at 2
     * gives g711_g729. Both enabled with equal priorities gives Unknown, and so does both
     * disabled.
     */
    private CodecMode detectCodecMode(int[] keys) {
        boolean g711Enable = config.getBooleanSetting(keys[0]);
        boolean g729Enable = config.getBooleanSetting(keys[1]);
        int g711Priority = config.getIntValue(keys[2]);
        int g729Priority = config.getIntValue(keys[3]);

        if (g711Enable) {
            if (g729Enable) {
                if (g711Priority < g729Priority) {
                    // G711 high
                    return CodecMode.g711_g729;
                } else if (g711Priority > g729Priority) {
                    // G729 high
                    return CodecMode.g729_g711;
                } else {
                    return CodecMode.Unknown;
                }
            } else {
                return CodecMode.g711_only;
            }
        } else if (g729Enable) {
            return CodecMode.g729_only;
        }
        return CodecMode.Unknown;

    }

    /**
     * With isValueChanged false (load), the mode is derived from stored settings and written into
     * the list, and nothing is written back. With true (user edit), the list value is parsed and
     * applied to the four settings. Both paths set the summary to the selected entry's label.
     * Returns early if the screen has no such preference.
     */
    private void applyCodecPref(boolean isWifi, boolean isValueChanged) {

        int[] keys = new int[4];
        String codecPrefKey;

        // Each network has its own four setting codes, in the order that detectCodecMode and
        // applyCodecModeSettings index them.
        if (isWifi) {
            // WiFi
            keys[0] = 131083;
            keys[1] = 131087;
            keys[2] = 65575;
            keys[3] = 65579;
            codecPrefKey = "pref_codec_wifi";
        } else {
            // 3G
            keys[0] = 131082;
            keys[1] = 131086;
            keys[2] = 65574;
            keys[3] = 65578;
            codecPrefKey = "pref_codec_3g";
        }

        SecureListPreference pref = (SecureListPreference)findPreferenceByKey(codecPrefKey);
        if (pref == null) {
            return;
        }

        if (!isValueChanged) {
            CodecMode guessMode = detectCodecMode(keys);
            Logger.debug(TAG, "guess mode=[" + guessMode.name() + "]");
            pref.setEncryptedValue(guessMode.name());
        }

        // This read comes after the possible write above, so on load sval is the guessed mode name
        // and on change it is the user's pick.
        String sval = pref.getDecryptedValue();
        Logger.debug(TAG, "sval=[" + sval + "]");

        CodecMode mode = CodecMode.fromString(sval);
        Logger.debug(TAG, "parse mode=[" + mode.name() + "]");

        String summary = pref.getEntry().toString();
        pref.setSummary(summary);

        if (isValueChanged) {
            applyCodecModeSettings(mode, keys);
        }
    }

    /**
     * Keys other than the two codec preferences are ignored.
     */
    private void handleCodecPrefChanged(SharedPreferences prefs, String key, boolean isValueChanged) {
        if ("pref_codec_3g".equals(key)) {
            applyCodecPref(false, isValueChanged);
        } else if ("pref_codec_wifi".equals(key)) {
            applyCodecPref(true, isValueChanged);
        }
    }

    /**
     * Loads both networks from stored settings only; passing false means nothing is written to
     * config or CallControl.
     */
    private void applyAllCodecPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Codec settings
        handleCodecPrefChanged(prefs, "pref_codec_wifi", false);
        handleCodecPrefChanged(prefs, "pref_codec_3g", false);
    }

    /**
     * The value is stored first and then the same value is pushed to CallControl, so both hold the
     * user's choice.
     */
    private void setCodecEnabled(int key, boolean enable) {
        config.setSettingFlag(key, enable);
        CallControl.syncBoolConfig(key, enable);
    }

    private void setCodecType(int key, int type) {
        config.setSettingInt(key, type);
        CallControl.syncIntConfig(key, type);
    }

    /**
     * The preferred codec gets priority 1 and the other gets 2, which detectCodecMode reads back
     * as the same mode. For example, g729_g711 writes both codecs enabled, G729 at 1 and G711 at
     * 2. The single-codec modes still write both priorities. Unknown changes nothing.
     */
    private void applyCodecModeSettings(CodecMode mode, int[] keys) {
        switch (mode) {
            case g711_only:
                setCodecEnabled(keys[0], true);
                setCodecEnabled(keys[1], false);
                setCodecType(keys[2], 1);
                setCodecType(keys[3], 2);
                break;
            case g729_only:
                setCodecEnabled(keys[0], false);
                setCodecEnabled(keys[1], true);
                setCodecType(keys[2], 2);
                setCodecType(keys[3], 1);
                break;
            case g711_g729:
                setCodecEnabled(keys[0], true);
                setCodecEnabled(keys[1], true);
                setCodecType(keys[2], 1);
                setCodecType(keys[3], 2);
                break;
            case g729_g711:
                setCodecEnabled(keys[0], true);
                setCodecEnabled(keys[1], true);
                setCodecType(keys[2], 2);
                setCodecType(keys[3], 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onHostReady() {
        applyAllCodecPrefs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // applyAllCodecPrefs and the change path both read config, so it is assigned here before
        // the fragment is set.
        config = new SettingStore(this, "spitz.call", 2);

        int resId = ResourceIds.LayoutResources.codecSettings();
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
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefListener);
    }
}
