/*
 * Shows and edits six user-plane call settings on a preference screen, keeping the preference
 * widgets, a SettingStore opened in onCreate and CallControl in step. When the host signals
 * readiness, onHostReady loads each setting from the store into its widget and refreshes the
 * summaries without writing anything back. While the activity is resumed, a listener on the
 * default SharedPreferences sends each changed key through applyPreference with writing enabled,
 * which stores the parsed value and pushes it to CallControl. All per-key work goes through
 * applyPreference, which picks the edit-text, check-box or list handling by key; the listener is
 * registered in onResume and removed in onPause, so edits only apply while the screen is in front.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import app.call.SettingStore;
import app.sound.CallControl;
import app.util.Logger;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

import sip.session.DtmfMode;
import sip.session.SdpMode;

/**
 * ユーザープレーン設定画面クラス
 */
public class UserPlanePrefActivity extends BasePreferenceActivity {

    //////////////////////////////////////////////////////////////////////
    // internally used

    /** 設定変更リスナー */
    private PreferenceChangeListener preferenceListener = new PreferenceChangeListener();

    //////////////////////////////////////////////////////////////////////
    // interface methods

    //------------------------------------------------------------------------------------------
    // lifecycle methods

    /**
     * This method is called once by the Android framework when the activity is
     * first created.
     * 
     * @param savedInstanceState - If the activity is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently supplied in
     *            onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.debug(T_ACD, "onCreate");

        // Every apply path reads callSettings, so it is opened here, before the preference
        // fragment is set.
        super.onCreate(savedInstanceState);

        // 設定値の初期化
        callSettings = new SettingStore(this, "spitz.call", 2);

        // 画面設定
        setPreferenceFragment(ResourceIds.LayoutResources.userPlanePreferences());
    } 

    /**
     * アクティビティが休止状態になるときに呼び出されるメソッド.
     */
    @Override
    public void onPause()
    {
        Logger.debug(T_ACD, "onPause");

        // 親クラスのメソッド実行
        super.onPause();

        // 設定変更リスナーをリスナーから除外
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This pairs with the registration in onResume, so changes made while the screen is not in
        // front are not pushed to the store or CallControl by this listener.
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }
    
    /**
     * 再開時に呼び出される.
     */
    @Override
    public void onResume()
    {
        Logger.debug(T_ACD, "onResume");

        // 親クラスのメソッド実行
        super.onResume();

        // 設定変更リスナーをリスナーリストに追加
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered on each resume so that edits in the preference widgets reach applyPreference
        // with writing enabled.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    //////////////////////////////////////////////////////////////////////
    // inner classes

    /** 設定変更リスナー */
    private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Logger.debug(T_ACD, "onSharedPreferenceChanged; key=[" + key + "]");

            // SharedPreferences can report a null key when all preferences are cleared; no single
            // setting matches then, so the event is ignored.
            if (key == null) {
                return;
            }

            // True here means the changed widget value is parsed, stored in callSettings and sent
            // to CallControl.
            applyPreference(prefs, key, true);
        }

    }

    //////////////////////////////////////////////////////////////////////
    // private members

    //------------------------------------------------------------------------------------------
    // pref handling

    /**
     * 全設定項目を適用する.
     */
    private void loadAllPreferences() {
        // Each call passes false, so widgets are filled from stored values and summaries
        // refreshed, but nothing is written or synced. Keys are handled independently, so the
        // order below carries no dependency.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        applyPreference(prefs, PREF_MIN_RTP_PORT,  false);
        applyPreference(prefs, PREF_MAX_RTP_PORT,  false);
        applyPreference(prefs, PREF_USE_STUN,      false);
        applyPreference(prefs, PREF_DTMF_MODE,     false);
        applyPreference(prefs, PREF_HOLD_MODE,     false);
        applyPreference(prefs, PREF_TEL_EVENT_PT_NUM, false);
    }

    /**
     * 設定項目を適用する.
     * 
     * @param prefs - 設定オブジェクト
     * @param key - 対象のキー
     * @param applyToCallManager - CMに反映するか
     */
    private void applyPreference(SharedPreferences prefs, String key, boolean applyToCallManager) {

        // Keys are matched one by one and each branch returns; a key not listed here falls through
        // and nothing happens. Both RTP port keys and the payload type number share the edit-text
        // path, each with its own setting ID.
        if (PREF_MIN_RTP_PORT.equals(key)) {
            // 最小RTPポート
            updateEditTextPref(PREF_MIN_RTP_PORT, 65549, applyToCallManager);

            return;
        }

        if (PREF_MAX_RTP_PORT.equals(key)) {
            // 最大RTPポート
            updateEditTextPref(PREF_MAX_RTP_PORT, 65550, applyToCallManager);

            return;
        }

        // STUN use is the only check-box setting and is stored as a flag rather than an int.
        if (PREF_USE_STUN.equals(key)) {
            // STUN利用の有無
            updateCheckBoxPref(PREF_USE_STUN, 131077, applyToCallManager);

            return;
        }

        if (PREF_DTMF_MODE.equals(key)) {
            // DTMF動作モード
            ListPreference dtmf_mode_pref =
                (ListPreference)findPreferenceByKey(PREF_DTMF_MODE);

            // A missing widget ends the branch with nothing read or written.
            if (dtmf_mode_pref == null) {
                return;
            }

            // When loading, the list is first set from the store so the getValue read below
            // returns the stored mode; the formatted mode is lower-cased for the list value, while
            // the summary keeps formatMode's own case.
            if (!applyToCallManager) {
                int dm = callSettings.getIntValue(65564);
                dtmf_mode_pref.setValue(DtmfMode.formatMode(dm).toLowerCase());
            }

            // The default marker is added when the widget's mode equals what getIntSetting returns
            // for the same ID, read before any write below.
            int dm_before = callSettings.getIntSetting(65564);
            int dm_after = DtmfMode.parseMode(dtmf_mode_pref.getValue());

            String summary = DtmfMode.formatMode(dm_after);
            if (dm_after == dm_before) {
                summary += DESC_DEFAULT;
            }
            dtmf_mode_pref.setSummary(summary);

            // Only a change event goes on to store the parsed mode and sync it to CallControl;
            // loading stops here.
            if (!applyToCallManager) {
                return;
            }

            // 設定する
            callSettings.setSettingInt(65564, dm_after);
            CallControl.syncIntConfig(65564, dm_after);

            return;
        }

        // Same flow as the DTMF branch but with the SdpMode helpers; here the formatted mode is
        // set on the list without lower-casing.
        if (PREF_HOLD_MODE.equals(key)) {
            // 発着信中の保留を行う際のSDP送信モード
            ListPreference hold_mode_pref =
                (ListPreference)findPreferenceByKey(PREF_HOLD_MODE);

            if (hold_mode_pref == null) {
                return;
            }

            if (!applyToCallManager) {
                int hm = callSettings.getIntValue(65586);
                hold_mode_pref.setValue(SdpMode.formatSdpMode(hm));
            }

            int hm_before = callSettings.getIntSetting(65586);
            int hm_after = SdpMode.parseSdpMode(hold_mode_pref.getValue());

            String summary = SdpMode.formatSdpMode(hm_after);
            if (hm_after == hm_before) {
                summary += DESC_DEFAULT;
            }
            hold_mode_pref.setSummary(summary);

            if (!applyToCallManager) {
                return;
            }

            // 設定する
            callSettings.setSettingInt(65586, hm_after);
            CallControl.syncIntConfig(65586, hm_after);

            return;
        }

        if (PREF_TEL_EVENT_PT_NUM.equals(key)) {
            // telephone-eventsペイロードタイプ番号設定
            updateEditTextPref(PREF_TEL_EVENT_PT_NUM, 65565, applyToCallManager);

            return;
        }

    }

    /**
     * チェックボックス設定項目の設定値を更新する.
     * 
     * @param prefKey - 設定項目のキー
     * @param settingId - 参照する設定ID
     * @param syncCM - CallManagerと同期するか
     */
    private void updateCheckBoxPref(String prefKey, int settingId, boolean syncCM) {

        CheckBoxPreference check_pref =
            (CheckBoxPreference)findPreferenceByKey(prefKey);

        if (check_pref == null) {
            return;
        }

        // Loading copies the stored flag into the check box first; on a change event the box
        // already holds the user's new state.
        if (!syncCM) {
            boolean check_value = callSettings.getBooleanSetting(settingId);
            check_pref.setChecked(check_value);
        }

        boolean check_after = check_pref.isChecked();

        if (!syncCM) {
            return;
        }

        // 設定する
        callSettings.setSettingFlag(settingId, check_after);
        // The flag is written to callSettings just before and then pushed to CallControl under the
        // same setting ID.
        CallControl.syncBoolConfig(settingId, check_after);
    }

    /**
     * 数値設定項目の設定値を更新する.
     * 
     * @param prefKey - 設定項目のキー
     * @param settingId - 参照する設定ID
     * @param syncCM - CallManagerと同期するか
     */
    private void updateEditTextPref(String prefKey, int settingId, boolean syncCM) {

        EditTextPreference edittext_pref =
            (EditTextPreference)findPreferenceByKey(prefKey);

        if (edittext_pref == null) {
            return;
        }

        // Loading puts the stored int into the field as decimal text, so the parse below works on
        // it in both modes.
        if (!syncCM) {
            int check_value = callSettings.getIntValue(settingId);
            edittext_pref.setText(Integer.toString(check_value));
        }

        int val_before = callSettings.getIntSetting(settingId);
        String num_after = edittext_pref.getText();
        int num_int;
        try {
            // Integer.valueOf throws NumberFormatException for null, empty or padded text and for
            // values outside the int range, for example " 5004" or "99999999999".
            num_int = Integer.valueOf(num_after);
        } catch (NumberFormatException e) {
            // Text that is not a number is replaced by the stored value and nothing is applied.
            edittext_pref.setText(Integer.toString(callSettings.getIntValue(settingId)));
            return;
        }

        // The summary keeps the text as typed. If getIntSetting returns 5004 and the field holds
        // "5004", it reads "5004 (default)"; "05004" also parses to 5004 and reads "05004
        // (default)".
        String summary = num_after;
        if (num_int == val_before) {
            summary += DESC_DEFAULT;
        }
        edittext_pref.setSummary(summary);

        // Loading stops here; only a change event stores the number and syncs it to CallControl.
        if (!syncCM) {
            return;
        }

        // 設定する
        callSettings.setSettingInt(settingId, num_int);
        CallControl.syncIntConfig(settingId, num_int);
    }

    //////////////////////////////////////////////////////////////////////
    // constants

    //------------------------------------------------------------------------------------------
    // Logger tag

    private static final String T_ACD = "UserPlanePrefActivity";

    //------------------------------------------------------------------------------------------
    // preference keys

    /** 設定キー: 最小RTPポート */
    private static final String PREF_MIN_RTP_PORT = "pref_min_rtp_port";
    /** 設定キー: 最大RTPポート */
    private static final String PREF_MAX_RTP_PORT = "pref_max_rtp_port";
    /** 設定キー: STUN利用の有無 */
    private static final String PREF_USE_STUN = "pref_use_stun";
    /** 設定キー: DTMFの動作モード */
    private static final String PREF_DTMF_MODE = "pref_dtmf_mode";
    /** 設定キー: 発着信中の保留を行う際のSDP送信モード */
    private static final String PREF_HOLD_MODE = "pref_hold_mode";
    /** 設定キー: telephone-eventのペイロードタイプ番号 */
    private static final String PREF_TEL_EVENT_PT_NUM = "pref_tel_event_pt_num";

    //------------------------------------------------------------------------------------------
    // others

    /** デフォルトの説明文末尾に付ける文字 */
    private static final String DESC_DEFAULT = " (default)";

    //////////////////////////////////////////////////////////////////////
    // COMMON IMPLEMENTS

    //------------------------------------------------------------------------------------------
    // setting value source

    /** 設定値 */
    private SettingStore callSettings;

    //------------------------------------------------------------------------------------------
    // common interface

    /**
     * 設定値を再読み込みする.
     */
    @Override
    public void onHostReady()
    {
        // 設定値の初期化
        loadAllPreferences();
    }

} /* UserPlanePrefActivity */
