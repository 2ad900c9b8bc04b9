/*
 * Implements an "other settings" preference screen that shows SIP and audio options and keeps them
 * in step with two setting stores: a section-based ImsSettingsHandler and a SettingStore for the
 * "spitz.call" section. When the screen resumes, stored values are pushed into the widgets. Once
 * the shared-preference listener is registered, user edits flow back through applyPreference to
 * the stores, to CallControl and to the setting log. Static validators check stored values against
 * resource value lists and repair them. A confirmation dialog resets every item to its default,
 * and the service flags decide which items and categories are visible.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.util.SecureListPreference;

import app.voip.bridge.ImsSettingsHandler;

import app.util.DialogHelper;
import app.util.Logger;

import ims.CallResult;
import ims.ui.ImsConstants;

import app.call.ComUtil;
import app.call.SettingStore;

import app.sound.CallControl;

import ims.settings.SettingsDatabase;

import account.AccountResolver;

public class OtherSettingActivity extends BasePreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Dialog id that onHostReady passes to DialogHelper.showDialog and that onCreateDialog matches
     * to build the reset confirmation.
     */
    private static final int DG_INIT_CONFIRM = 100;

    /**
     * Section-addressed store, created in onCreate, used for the "framework" and "framework.core"
     * items and for the derived entries under ImsConstants.LABEL.
     */
    private ImsSettingsHandler settings;

    /**
     * Store bound to the "spitz.call" section, addressed by key alone; the list and checkbox audio
     * items read and write through it.
     */
    private SettingStore callSettings;

    /**
     * アクティビティが生成されたときに呼び出されます。<br>
     * 本メソッドでは、アクティビティ起動の準備を行います。
     * 
     * @param savedInstanceState 前回アクティビティ終了時の保存データ
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both stores must exist before setPreferenceFragment, because onHostReady and onResume
        // reach them through loadPreferenceDefaults and updatePreferenceVisibility.
        this.settings = new ImsSettingsHandler(this);
        this.callSettings = new SettingStore(this, "spitz.call", 2);
        setPreferenceFragment(R.xml.pref_other);
    }

    /**
     * アクティビティが一時停止されたときに呼び出されます。<br>
     * 本メソッドでは、共有プリファレンスのリスナーの解除を行い、終了時には後処理を行います。
     */
    @Override
    public void onPause() {

        Logger.debug("OtherSettingActivity", "onPause");
        super.onPause();

        // Unregistering on pause keeps edits made while the screen is not in front from reaching
        // applyPreference, which would save them and sync them to CallControl.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);

        // AccountResolver is released only when the activity is really ending, not when it is
        // merely covered by another screen.
        if (isFinishing()) {

            AccountResolver.release(this);
        }
    }

    /**
     * アクティビティが再開されたときに呼び出されます。<br>
     * 本メソッドでは、設定値から表示用データの読み込み、サマリー表示設定等、画面のセットアップを行います。
     */
    @Override
    public void onResume() {

        Logger.debug("OtherSettingActivity", "onResume");
        super.onResume();

        // Widgets are refreshed before the listener is registered. CheckBoxPreference.setChecked
        // persists its value, so this order stops the refresh from coming back through
        // onSharedPreferenceChanged as a save.
        loadPreferenceDefaults();
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * PreferenceScreenの初期化処理を実行します。
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onHostReady() {

        // The reset item only opens a confirmation; initSettings runs later, from the dialog's OK
        // button.
        Preference prefInit =
                findPreferenceByKey("pref_other_init");
        if (prefInit != null) {

            prefInit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    DialogHelper.showDialog(OtherSettingActivity.this,
                            OtherSettingActivity.DG_INIT_CONFIRM, null);

                    // Returning true marks the click as handled, so no further click processing
                    // runs for this item.
                    return true;
                }
            });
        }
        // Visibility is applied once the preference tree exists, because both helpers look items
        // up by key and do nothing when a category is missing.
        updatePreferenceVisibility();
    }

    /**
     * プリファレンスが変更されたときに呼び出されます。<br>
     * 本メソッドでは、各プリファレンス毎に設定値の保存とサマリーの設定を行います。
     *
     * @param sharedPreferences 共有プリファレンス
     * @param key               共有プリファレンスのキー
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key) {

        Logger.debug("OtherSettingActivity", "onSharedPreferenceChanged; key=["
                + key + "]");

        // save=true means the widget's new value is written to the stores; loadPreferenceDefaults
        // takes the same path with false, which only refreshes the display.
        applyPreference(sharedPreferences, key, true);
    }

    /**
     * SIP関連の設定値が有効な値であることを確認し、異常な場合は修正します。
     *
     * @param context Context
     */
    public static void checkValidServiceSettings(Context context) {

        Logger.debug("OtherSettingActivity", "checkValidServiceSettings");

        // A null context returns quietly, because the value lists are read from the context's
        // resources.
        if (context == null) {
            return;
        }

        // Checks only the two SIP rows, "framework" 65567 and "framework.core" 65554; the audio
        // rows are handled by checkValidUiSettings.
        validateSettings(context, getServiceSettingsRows(context));
    }

    /**
     * 音声関連の設定値が有効な値であることを確認し、異常な場合は修正します。
     *
     * @param context Context
     */
    public static void checkValidUiSettings(Context context) {

        Logger.debug("OtherSettingActivity", "checkValidUISettings");

        if (context == null) {
            return;
        }

        // Checks the audio, mode and gain rows, but not the SIP rows.
        validateSettings(context, getUiSettingsRows(context));
    }

    // 各行は {ラベル, キー, 有効な設定値の配列} の形式
    private static void validateSettings(Context context,
                                         Object[][] targets) {
        // Repairs each row whose current value is not in its allowed list. Rows that are not
        // exactly three long, or that have a non-String label, a non-positive key or a null list,
        // are skipped, so the 1114175 row with its null list is never checked here. An invalid
        // value is replaced by the default if the default is allowed, or else by the first list
        // entry. For example, with the list {"10","20"} a stored 15 fails; a default of 20 is
        // restored by resetSetting, while a default of 5 causes 10 to be written.
        ImsSettingsHandler handler = new ImsSettingsHandler(context);

        if (targets == null) {
            return;
        }

        for (Object[] t : targets) {
            if (t == null || t.length != 3) {
                continue;
            }

            String labelStr = (t[0] instanceof String) ? (String) t[0] : null;
            Integer key = (t[1] instanceof Integer) ? (Integer) t[1] : 0;
            // The third element must be a String[] or null; any other type makes this cast throw.
            String[] data = (String[]) t[2];

            if (labelStr == null || key <= 0 || data == null) {
                continue;
            }

            // getIntValue reads the value currently in effect, while getInt below reads the
            // default; the check is made on the first and the fallback is taken from the second.
            int value = handler.getIntValue(labelStr, key);

            // 設定値が、設定値表から異常な値でないことを確認する
            if (containsValue(String.valueOf(value), data)) {
                continue;
            }

            // 設定値が異常であることを検出
            Logger.warn("OtherSettingActivity",
                    "Invalid value for key=["
                            + ComUtil.getSettingName(labelStr, key)
                            + "], " + "value =[" + value
                            + "]");

            // 既定値を取得
            int def = handler.getInt(labelStr, key);

            // 既定値が、設定値表から異常な値でないことを確認する
            if (!containsValue(String.valueOf(def), data)) {
                Logger.warn("OtherSettingActivity",
                        "Invalid default value for key=["
                                + ComUtil.getSettingName(labelStr, key)
                                + "], " + "value =[" + def + "]");
                // 範囲内の適当な値を設定
                handler.setInt(labelStr, key, Integer.parseInt(data[0]));
            } else {
                handler.resetSetting(labelStr, key);
            }

            // Only "spitz.call" values are pushed to CallControl, and after the repair, so the
            // engine receives the value that was actually stored.
            if ("spitz.call".equals(labelStr)) {
                // 設定値を取得
                int settingValue = handler.getIntValue(labelStr, key);
                // 設定値を同期する
                CallControl.syncIntConfig(key, settingValue);
            }

            // 設定ログ
            ComUtil.logSetting(context, labelStr, key);

            // ダイヤル入力間隔、ダイヤル時桁送り待ち時間に反映する
            if ("spitz.call".equals(labelStr)
                    && 1114174 == key.intValue()) {

                // ダイヤル入力間隔を設定
                refreshDtmfIntervals(context, handler);
            }
        }
    }

    /**
     * Compares as strings against String.valueOf of an int, so a list entry such as "010" never
     * matches 10. Null entries are skipped, and a null list counts as containing nothing.
     */
    private static boolean containsValue(String searchData, String[] checkData) {

        if (checkData != null) {
            for (String key : checkData) {
                if (key != null && key.equals(searchData)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * いずれかの要素が true であるかを判定します。
     *
     * @param checkList 判定対象
     * @return boolean
     */
    protected static boolean anyTrue(Boolean[] checkList) {
        // Visits every element without stopping early: {false, true, false} gives true, and an
        // empty array gives false. Elements must be non-null, since each one is unboxed in the if.
        boolean retVal = false;
        for (Boolean flag : checkList) {
            if (flag) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * 通話関連サービスの設定を取得します。
     *
     * @param context アクティビティ
     * @return Boolean[] サンプリング周波数(Hz)<br>
     * IP精緻コード<br>
     * スピーカ出力チャネル<br>
     * マイク入力チャネル<br>
     * ノイズ&エコーキャンセラ機能<br>
     * DTMF入力間隔(ms)<br>
     */
    protected static Boolean[] getCallServiceStates(Context context) {

        // The index order here must match the indexes read in updatePreferenceVisibility: 0
        // sampling rate, 1 IP precedence, 2 speaker channel, 3 mic channel, 4 noise reduction and
        // 5 DTMF duration.
        Boolean val[] = new Boolean[6];

        val[0] = isServiceEnabled(context, ResourceIds.StringIds.samplingRateServiceId());
        val[1] = isServiceEnabled(context, ResourceIds.StringIds.ipPrecedenceServiceId());
        val[2] = isServiceEnabled(context, ResourceIds.StringIds.spkChannelServiceId());
        val[3] = isServiceEnabled(context, ResourceIds.StringIds.micChannelServiceId());
        val[4] = isServiceEnabled(context, ResourceIds.StringIds.noiseReductionServiceId());
        val[5] = isServiceEnabled(context, ResourceIds.StringIds.dtmfDurationServiceId());

        return val;
    }

    private static Boolean isServiceEnabled(Context context, int agId) {

        // Each flag is read from a boolean resource, so the visible items are fixed by the
        // resources rather than by anything the user stores.
        return SettingStore.readBoolResourceFrom(context, agId);
    }

    /**
     * SIPサービス設定を取得します。
     *
     * @param context アクティビティ
     * @return Boolean[] TOSオクテット値（IP Header）
     * INVITEレスポンスタイマ
     */
    protected static Boolean[] getSipStates(Context context) {

        // Index 0 is the TOS item and index 1 is the INVITE timer; updatePreferenceVisibility
        // relies on this order.
        Boolean val[] = new Boolean[2];

        val[0] = isServiceEnabled(context, ResourceIds.StringIds.ipHeaderTosServiceId());
        val[1] = isServiceEnabled(context, ResourceIds.StringIds.inviteWaitTimerServiceId());

        return val;
    }

    private static Object[][] getServiceSettingsRows(Context context) {

        // Rows have the shape {label, key, allowed values}; validateSettings and initSettings both
        // depend on the label being a String and the key being a positive Integer.
        return new Object[][]{
                {"framework", 65567,
                        context.getResources().getStringArray(
                                R.array.sip_ip_header_tos_values)},
                {"framework.core", 65554,
                        context.getResources().getStringArray(
                                R.array.invite_wait_timer_values)}};
    }

    private static Object[][] getInitSettingsRows(Context context) {

        // Starts with the two service rows and adds the audio rows, but no mode or gain rows, so
        // the reset dialog leaves those items alone. The ImsConstants.LABEL row copies the IP
        // precedence value and shares the list of key 1114170.
        return new Object[][]{
                {"framework", 65567,
                        context.getResources().getStringArray(
                                R.array.sip_ip_header_tos_values)},
                {"framework.core", 65554,
                        context.getResources().getStringArray(
                                R.array.invite_wait_timer_values)},
                {"spitz.call",
                        1114171,
                        context.getResources().getStringArray(
                                R.array.esound_sampling_rate_values)},
                {"spitz.call",
                        1114170,
                        context.getResources().getStringArray(
                                R.array.esound_ip_precedence_values)},
                {ImsConstants.LABEL, CallResult.IP_PRECEDENCE_KEY,
                        context.getResources().getStringArray(
                                R.array.esound_ip_precedence_values)},
                {"spitz.call",
                        1114173,
                        context.getResources().getStringArray(
                                R.array.esound_mic_channel_values)},
                {"spitz.call",
                        1114172,
                        context.getResources().getStringArray(
                                R.array.esound_spk_channel_values)},
                {"spitz.call",
                        1114175,
                        null},
                {"spitz.call",
                        1114174,
                        context.getResources().getStringArray(
                                R.array.esound_dtmf_duration_values)}};
    }

    private static Object[][] getUiSettingsRows(Context context) {

        // The UI rows repeat the audio rows of the init table and add the three mode keys and the
        // send and receive gain keys, which 65583 and 65584 address in the "spitz.call" section.
        return new Object[][]{
                {"spitz.call",
                        1114171,
                        context.getResources().getStringArray(
                                R.array.esound_sampling_rate_values)},
                {"spitz.call",
                        1114170,
                        context.getResources().getStringArray(
                                R.array.esound_ip_precedence_values)},
                {ImsConstants.LABEL, CallResult.IP_PRECEDENCE_KEY,
                        context.getResources().getStringArray(
                                R.array.esound_ip_precedence_values)},
                {"spitz.call",
                        1114173,
                        context.getResources().getStringArray(
                                R.array.esound_mic_channel_values)},
                {"spitz.call",
                        1114172,
                        context.getResources().getStringArray(
                                R.array.esound_spk_channel_values)},
                {"spitz.call",
                        1114175,
                        null},
                {"spitz.call",
                        1114174,
                        context.getResources().getStringArray(
                                R.array.esound_dtmf_duration_values)},
                {"spitz.call",
                        1114176,
                        context.getResources().getStringArray(
                                R.array.esound_mode_device_values)},
                {"spitz.call",
                        1114177,
                        context.getResources().getStringArray(
                                R.array.esound_mode_bluetooth_values)},
                {"spitz.call",
                        1114178,
                        context.getResources().getStringArray(
                                R.array.esound_mode_ringtone_values)},
                {"spitz.call",
                        65583,
                        context.getResources().getStringArray(
                                R.array.send_gain_values)},
                {"spitz.call",
                        65584,
                        context.getResources().getStringArray(
                                R.array.receive_gain_values)}};
    }

    /**
     * 他設定の各項目を初期化します。
     */
    private void initSettings() {

        Logger.debug("OtherSettingActivity", "initSettings");

        // Unlike validateSettings, this checks each row's default rather than its current value. A
        // row with a null list, such as 1114175, is reset without any check.
        Object[][] targets = getInitSettingsRows(this);

        if (targets != null) {
            for (Object[] t : targets) {
                if (t == null || t.length != 3) {
                    continue;
                }

                String labelStr = (t[0] instanceof String) ? (String) t[0] : null;
                Integer key = (t[1] instanceof Integer) ? (Integer) t[1] : 0;
                String[] data = (String[]) t[2];

                if (labelStr == null || key <= 0) {
                    continue;
                }

                // 既定値を取得
                int value = settings.getInt(labelStr, key);

                // 指定値(value)が、設定値表から異常な値でないかを判定
                if (data != null && !containsValue(String.valueOf(value), data)) {
                    Logger.warn("OtherSettingActivity",
                            "Invalid default value for key=["
                                    + ComUtil.getSettingName(labelStr, key)
                                    + "], value =[" + value + "]");
                    // 範囲内の適当な値を設定
                    settings.setInt(labelStr, key, Integer.parseInt(data[0]));
                } else {
                    settings.resetSetting(labelStr, key);
                }

                if ("spitz.call".equals(labelStr)) {
                    // 設定値を取得
                    int settingValue = settings.getIntValue(labelStr, key);
                    // 設定値を同期する
                    CallControl.syncIntConfig(key, settingValue);
                }

                // 設定ログ
                ComUtil.logSetting(this, labelStr, key);
            }
        }

        // ダイヤル入力間隔、ダイヤル時桁送り待ち時間に反映する
        refreshDtmfIntervals(this, settings);

        // 表示値を更新する
        loadPreferenceDefaults();
    }

    private void updatePreferenceVisibility() {

        Boolean[] settingsValue = getSipStates(this);
        Boolean[] callValue = getCallServiceStates(this);

        // If every SIP flag is false, the whole category is hidden; otherwise only its disabled
        // items are hidden.
        if (anyTrue(settingsValue)) {

            updateCategoryVisibility(settingsValue[0], "pref_category_sip_setting", "pref_sip_ip_header_tos");

            updateCategoryVisibility(settingsValue[1], "pref_category_sip_setting", "pref_invite_wait_timer");
        } else {
            hideCategory("pref_category_sip_setting");
        }

        // The audio category follows the same rule, using the six flags from getCallServiceStates.
        if (anyTrue(callValue)) {

            updateCategoryVisibility(callValue[0], "pref_category_audio_setting", "pref_esound_sampling_rate");

            updateCategoryVisibility(callValue[1], "pref_category_audio_setting", "pref_esound_ip_precedence");

            updateCategoryVisibility(callValue[2], "pref_category_audio_setting", "pref_esound_spk_channel");

            updateCategoryVisibility(callValue[3], "pref_category_audio_setting", "pref_esound_mic_channel");

            updateCategoryVisibility(callValue[4], "pref_category_audio_setting", "pref_esound_noise_reduction");

            updateCategoryVisibility(callValue[5], "pref_category_audio_setting", "pref_esound_dtmf_duration");
        } else {
            hideCategory("pref_category_audio_setting");
        }
    }

    private static void refreshDtmfIntervals(Context context, ImsSettingsHandler settings) {

        Logger.debug("OtherSettingActivity", "refreshDTMFIntervals");

        // Call：DTMF入力間隔
        int intervalUnit = settings.getIntValue("spitz.call", 1114174);

        // 加算値を復号して取得
        String dtmfIntervalAdditional =
                SettingsDatabase.decodeValue(context
                        .getString(R.string.defval_dtmf_interval_additional));
        // The interval is the base plus a decoded resource addend: a stored 100 with an addend of
        // 20 would give 120. The decoded text must parse as an int, or parseInt throws.
        int dtmfInterval =
                intervalUnit + Integer.parseInt(dtmfIntervalAdditional);

        settings.setInt(ImsConstants.LABEL,
                CallResult.DTMF_INTERVAL_KEY, dtmfInterval);

        // 設定ログ
        ComUtil.logSetting(context, ImsConstants.LABEL,
                CallResult.DTMF_INTERVAL_KEY);

        // Call：ダイヤル時桁送り待ち時間
        String dtmfDelayPeriodAdditional =
                SettingsDatabase.decodeValue(context
                        .getString(R.string.defval_dtmf_delay_period_additional));
        // The delay uses the same base with its own addend, so both derived values move together
        // whenever 1114174 changes.
        int dtmfDelay =
                intervalUnit + Integer.parseInt(dtmfDelayPeriodAdditional);

        settings.setInt(ImsConstants.LABEL,
                CallResult.DTMF_DELAY_KEY, dtmfDelay);

        // 設定ログ
        ComUtil.logSetting(context, ImsConstants.LABEL,
                CallResult.DTMF_DELAY_KEY);
    }

    private void applyPreference(SharedPreferences sharedPreferences,
                                 String key, boolean save) {
        // Keys not matched by any branch are ignored, so other preferences that share the default
        // SharedPreferences do not affect the stores.
        if ("pref_sip_ip_header_tos".equals(key)) {
            applySipListPreference(key, "framework", 65567, save);
        } else if ("pref_invite_wait_timer".equals(key)) {
            applySipListPreference(key, "framework.core", 65554, save);
        } else if ("pref_esound_sampling_rate".equals(key)) {
            applyEsoundListPreference(key, 1114171, save);
        } else if ("pref_esound_ip_precedence".equals(key)) {
            applyEsoundListPreference(key, 1114170, save);
            // IP precedence is also mirrored into ImsConstants.LABEL, but only on save; a display
            // refresh leaves the mirror as it is.
            if (save) {
                int value = callSettings.getIntValue(1114170);
                settings.setInt(ImsConstants.LABEL,
                        CallResult.IP_PRECEDENCE_KEY, value);
                ComUtil.logSetting(this, ImsConstants.LABEL,
                        CallResult.IP_PRECEDENCE_KEY);
            }
        } else if ("pref_esound_spk_channel".equals(key)) {
            applyEsoundListPreference(key, 1114172, save);
        } else if ("pref_esound_mic_channel".equals(key)) {
            applyEsoundListPreference(key, 1114173, save);
        } else if ("pref_esound_noise_reduction".equals(key)) {
            applyCheckBoxPreference(key, 1114175, save);
        } else if ("pref_esound_dtmf_duration".equals(key)) {
            applyEsoundListPreference(key, 1114174, save);
            // After a user change to the DTMF duration, the derived interval and delay are
            // recomputed from the newly saved base.
            if (save) {
                refreshDtmfIntervals(this, settings);
            }
        }
    }

    private void loadPreferenceDefaults() {
        // Each call uses save=false, so stored values are copied into the widgets and summaries
        // without anything being written back to the stores.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        applyPreference(sp, "pref_sip_ip_header_tos", false);
        applyPreference(sp, "pref_invite_wait_timer", false);
        applyPreference(sp, "pref_esound_sampling_rate", false);
        applyPreference(sp, "pref_esound_ip_precedence", false);
        applyPreference(sp, "pref_esound_spk_channel", false);
        applyPreference(sp, "pref_esound_mic_channel", false);
        applyPreference(sp, "pref_esound_noise_reduction", false);
        applyPreference(sp, "pref_esound_dtmf_duration", false);
    }

    @SuppressWarnings("deprecation")
    private int applySipListPreference(String key, String section,
                                       int keyValue, boolean save) {

        // This cast requires the key to belong to a SecureListPreference. The method returns -1
        // when no widget has that key, and then nothing is shown or saved.
        SecureListPreference slp = (SecureListPreference)
                findPreferenceByKey(key);

        int value = -1;

        if (slp != null) {
            // On a display refresh the widget is first set from the section store, so the
            // decrypted value read below is that stored value. On a save it is the value the user
            // just picked.
            if (!save) {

                // 画面上の表示を更新
                slp.setEncryptedValue(Integer.toString(
                        settings.getIntValue(section, keyValue)));
            }

            // 既定値を取得
            int oldValue = settings.getInt(section, keyValue);

            // 暗号化状態の設定値を復号化した値を取得
            value = Integer.valueOf(slp.getDecryptedValue());

            String summary = "";

            // The summary shows the selected entry label only when the current value matches an
            // entry; otherwise the summary is left as it was.
            if (slp.getEntry() != null) {
                summary = slp.getEntry().toString();
                slp.setSummary(summary);
            }

            // Unlike the audio path, SIP values are stored and logged but not sent to CallControl.
            if (save) {
                // 設定値を保存する
                settings.setInt(section, keyValue, value);

                // 設定ログ
                ComUtil.logSetting(this, section, keyValue);
            }
        }

        return value;
    }

    @SuppressWarnings("deprecation")
    private int applyEsoundListPreference(String key, int keyValue,
                                          boolean save) {

        // Same flow as applySipListPreference, but it is bound to the "spitz.call" store by key
        // alone and, on save, also syncs the value to CallControl.
        SecureListPreference slp = (SecureListPreference) findPreferenceByKey(key);

        final String section = "spitz.call";
        int value = -1;

        if (slp != null) {
            if (!save) {

                // 画面上の表示を更新
                slp.setEncryptedValue(Integer.toString(
                        callSettings.getIntValue(keyValue)));
            }

            // 既定値を取得
            int oldValue = callSettings.getIntSetting(keyValue);

            // 暗号化状態の設定値を復号化した値を取得
            value = Integer.valueOf(slp.getDecryptedValue());

            String summary = "";

            if (slp.getEntry() != null) {
                summary = slp.getEntry().toString();
                slp.setSummary(summary);
            }

            if (save) {
                // 設定値を保存する
                callSettings.setSettingInt(keyValue, value);

                // 設定値を同期する
                CallControl.syncIntConfig(keyValue, value);

                // 設定ログ
                ComUtil.logSetting(this, section, keyValue);
            }
        }

        return value;
    }

    @SuppressWarnings("deprecation")
    private int applyCheckBoxPreference(String key, int keyValue,
                                        boolean save) {

        // The key must name a CheckBoxPreference; if it is absent, -1 is returned and nothing is
        // saved.
        CheckBoxPreference cbp = (CheckBoxPreference) findPreferenceByKey(key);

        final String section = "spitz.call";

        int value = -1;

        if (cbp != null) {
            if (!save) {

                // 画面上の表示を更新
                cbp.setChecked(callSettings.getIntValue(keyValue) != 0);
            }

            // A ticked box is stored as 2 and a clear one as 0, so after a save the store holds
            // only these two values.
            value = cbp.isChecked() ? 2 : 0;

            // 既定値を取得
            int oldValue = callSettings.getIntSetting(keyValue);

            String summary = String.valueOf(cbp.isChecked());

            if (save) {
                // 設定値を保存する
                callSettings.setSettingInt(keyValue, value);

                // 設定値を同期する
                CallControl.syncIntConfig(keyValue, value);

                // 設定ログ
                ComUtil.logSetting(this, section, keyValue);
            }

        }

        return value;
    }

    // /////////////////////////////////////////////////////////////////
    // Dialog 関連
    // /////////////////////////////////////////////////////////////////
    @Override
    public Dialog onCreateDialog(int id, Bundle bundle,
                                 DialogHelper dialogHelper) {

        // Only the reset confirmation is built here; other ids are passed to the base class.
        if (DG_INIT_CONFIRM == id) {
            Dialog dialog =
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.other_settings_init_dialog_message)
                            .setPositiveButton(ResourceIds.StringIds.okButtonTextId(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK starts the full reset. Cancel has a null
                                            // listener, so it only closes the dialog.
                                            initSettings();
                                        }
                                    })
                            .setNegativeButton(ResourceIds.StringIds.cancelButtonTextId(), null)
                            .create();

            return dialog;
        } else {
            return super.onCreateDialog(id, bundle, dialogHelper);
        }
    }

    private void hideCategory(String key) {
        // The key must name a PreferenceCategory, or the cast throws; a missing key does nothing.
        Preference p = (PreferenceCategory) findPreferenceByKey(key);

        if (p != null) {
            p.setVisible(false);
        }
    }

    private void updateCategoryVisibility(Boolean enabled, String categoryKey, String prefKey) {
        // This only ever hides an item and never shows one again. A disabled flag needs the item
        // to exist, because pref is used without a null check, and enabled must be non-null, since
        // it is unboxed.
        if (!enabled) {
            PreferenceCategory cat = (PreferenceCategory) findPreferenceByKey(categoryKey);
            if (cat != null) {
                Preference pref = findPreferenceByKey(prefKey);
                pref.setVisible(false);
            }
        }
    }
}
