/*
 * Mirrors six call settings between a preference screen and a SettingStore. When the hosting
 * fragment is ready, syncAllTcallPrefs copies each stored value into its field with save off.
 * While the activity is resumed, the default SharedPreferences listener calls syncTcallPref with
 * save on, so each edit the user makes is written back to the store. Each summary shows the
 * field's text, with " (default)" appended when it equals the store's default.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.util.Logger;

import ims.ui.PrefKeys;
import ims.ui.ImsConstants;

import app.call.SettingStore;

public class Com9913Activity extends BasePreferenceActivity implements ImsConstants
{
	/**
	 * Registered in onResume and unregistered in onPause, so edits are written back only while the
	 * screen is in the foreground.
	 */
	private TcallPrefListener prefListener = new TcallPrefListener();
	private SettingStore suite;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.debug("Com9913Activity", "onCreate");
		super.onCreate(savedInstanceState);

		// Created in onCreate before the fragment is set, so the store exists by the time
		// onHostReady loads values from it.
		suite = new SettingStore(this, LABEL, 1);
		setPreferenceFragment(ResourceIds.LayoutResources.tcallSettings());
	}

	@Override
	public void onHostReady()
	{
		syncAllTcallPrefs();
	}

	private void syncAllTcallPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		syncTcallPref(prefs, "pref_tcall_telnos", false);
		syncTcallPref(prefs, "pref_tcall_server", false);
		syncTcallPref(prefs, "pref_tcall_port", false);
		syncTcallPref(prefs, "pref_tcall_timer1", false);
		syncTcallPref(prefs, "pref_tcall_timer2", false);
		syncTcallPref(prefs, "pref_tcall_timer3", false);
	}

	/**
	 * Maps a preference key to its setting id and routes it to the int or string sync. Any other
	 * key, such as one from another screen sharing the default preferences, returns here without
	 * touching the store.
	 */
	private void syncTcallPref(SharedPreferences prefs, String key, boolean save) {
		int settingId;
		if ("pref_tcall_telnos".equals(key)) {
			settingId = PrefKeys.TCALL_TELNOS;
		} else if ("pref_tcall_server".equals(key)) {
			settingId = PrefKeys.TCALL_SERVER;
		} else if ("pref_tcall_port".equals(key)) {
			settingId = PrefKeys.TCALL_PORT;
		} else if ("pref_tcall_timer1".equals(key)) {
			settingId = PrefKeys.TCALL_TIMER1;
		} else if ("pref_tcall_timer2".equals(key)) {
			settingId = PrefKeys.TCALL_TIMER2;
		} else if ("pref_tcall_timer3".equals(key)) {
			settingId = PrefKeys.TCALL_TIMER3;
		} else {
			return;
		}
		// The port and the timers are numeric settings, the rest are text
		if ("pref_tcall_port".equals(key) || "pref_tcall_timer1".equals(key)
		    || "pref_tcall_timer2".equals(key) || "pref_tcall_timer3".equals(key))
		{
			syncIntPref(key, settingId, save);
		} else {
			syncStringPref(key, settingId, save);
		}
	}

	/**
	 * The empty flag carries the save argument. With empty false, the stored value is loaded into
	 * the field first. With empty true, the field's current text is kept and then saved. Either
	 * way the summary is rebuilt, so text equal to getStringSetting is shown as "text (default)".
	 */
	private void syncStringPref(String key, int settingId, boolean empty) {
		EditTextPreference editTextPref = (EditTextPreference) findPreferenceByKey(key);
		if(editTextPref != null)
		{
			if (!empty) {
				String strval = suite.getStringValue(settingId);
				editTextPref.setText(strval);
			}
			String defstr = suite.getStringSetting(settingId);
			String strval = editTextPref.getText();
			boolean b2 = TextUtils.equals(strval, defstr);
			String summary = strval;
			if(b2)
			{
				summary += " (default)";
			}
			editTextPref.setSummary(summary);
			if(empty)
			{
				suite.setSettingString(settingId, strval);
			}
		}
	}

	private void syncIntPref(String key, int settingId, boolean empty)
	{
		EditTextPreference editTextPref = (EditTextPreference) findPreferenceByKey(key);
		if(editTextPref != null)
		{
			if(!empty)
			{
				int intval = suite.getIntValue(settingId);
				String strval = Integer.toString(intval);
				editTextPref.setText(strval);
			}
			int defint = suite.getIntSetting(settingId);
			String strval = editTextPref.getText();
			int intval;
			// Text that doesn't parse, such as "12a", puts the stored value back in the field and
			// returns before the summary is updated or anything is saved.
			try {
				intval = Integer.valueOf(strval);
			} catch (NumberFormatException e) {
				editTextPref.setText(Integer.toString(suite.getIntValue(settingId)));
				return;
			}
			// The summary marks a match with getIntSetting: field text "30" against a result of 30
			// gives "30 (default)".
			boolean b2 = (intval == defint);
			if(b2)
			{
				strval += " (default)";
			}
			editTextPref.setSummary(strval);
			if(empty)
			{
				suite.setSettingInt(settingId, intval);
			}
		}
	}

	@Override
	public void onResume()
	{
		Logger.debug("Com9913Activity", "onResume");
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onPause()
	{
		Logger.debug("Com9913Activity", "onPause");
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	private class TcallPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			Logger.debug("Com9913Activity", "onSharedPreferenceChanged; key=[" + key + "]");
			// A null key is skipped, as syncTcallPref would have nothing to match it against.
			if(key == null)
			{
				return;
			}
			syncTcallPref(sharedPreferences, key, true);
		}
	}
}
