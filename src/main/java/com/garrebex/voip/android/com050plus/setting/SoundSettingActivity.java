/*
 * Preference screen with two entries. onCreate installs the pref_com0610 fragment, and onHostReady
 * then attaches this activity as click listener to the pref_ringtone and pref_sound entries.
 * onPreferenceClick routes by key, either to the ringtone screen or to the system sound settings.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.Preference;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.setting.RingtoneSettingActivity;

import app.util.AppUtils;

/**
 * サウンド設定画面<br>
 * サウンド用画面を呼び出す
 */
public class SoundSettingActivity extends BasePreferenceActivity
                            implements Preference.OnPreferenceClickListener {

    @Override
    public void onHostReady() {
        // 着信音項目
        Preference ringtone = findPreferenceByKey(
                "pref_ringtone");
        // Both keys must exist in pref_com0610, because the listeners are set directly on the
        // returned objects.
        ringtone.setOnPreferenceClickListener(this);

        // サウンド項目
        Preference sound = findPreferenceByKey("pref_sound");
        sound.setOnPreferenceClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceFragment(R.xml.pref_com0610);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // クリックされた項目がどの項目か
        if ("pref_ringtone".equals(preference.getKey())) {
            // 着信音項目がクリックされた場合の処理
            // 着信音設定画面を呼び出す
            Intent intent = new Intent(
                    SoundSettingActivity.this, RingtoneSettingActivity.class);
            startActivity(intent);
            
        } else if ("pref_sound".equals(preference.getKey())) {
            // サウンド項目がクリックされた場合の処理
            // 設定アプリ（サウンド項目）を呼び出す
            AppUtils.startActivitySafely(
                    this, new Intent(Settings.ACTION_SOUND_SETTINGS));
        }
        
        // Returns false for both keys, so the click is reported as not consumed and any default
        // handling of the preference still runs.
        return false;
    }

}
