/*
 * Keeps a network profile settings screen in sync with an ImsSettingsHandler under the "beagle"
 * label: one enable switch and eight pairs of ping interval and pong expiry values. When the
 * fragment host is ready, syncAllNwprofPrefs loads every stored value into its preference with
 * save false. While the activity is resumed, the SharedPreferences listener calls syncNwprofPref
 * with save true, so each edit is written back. Each load or save of the switch also turns the
 * profile 2 to 8 fields on or off, and each int summary marks a value that equals getInt's result.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

public class Com9916Activity extends BasePreferenceActivity
{
	/**
	 * Created in onCreate before the fragment is set, so it exists before onHostReady syncs from
	 * it.
	 */
	protected ImsSettingsHandler prefStore;

	/**
	 * Registered in onResume and unregistered in onPause, so only edits made while resumed are
	 * saved.
	 */
	private final NwprofPrefListener prefListener = new NwprofPrefListener();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.debug("Com9916Activity", "onCreate");
		super.onCreate(savedInstanceState);

		prefStore = new ImsSettingsHandler(this);
		int id = ResourceIds.LayoutResources.nwprofSettings();
		setPreferenceFragment(id);
	}

	@Override
	public void onHostReady()
	{
		syncAllNwprofPrefs();
	}

	/**
	 * Loads the switch first, which also sets the enabled state of the profile 2 to 8 fields, then
	 * each ping and pong value in profile order.
	 */
	protected void syncAllNwprofPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		syncNwprofPref(prefs, "pref_enable_nwprof", false);
		syncNwprofPref(prefs, "pref_nwprof_1_ping_interval", false);
		syncNwprofPref(prefs, "pref_nwprof_1_pong_expires", false);
		syncNwprofPref(prefs, "pref_nwprof_2_ping_interval", false);
		syncNwprofPref(prefs, "pref_nwprof_2_pong_expires", false);
		syncNwprofPref(prefs, "pref_nwprof_3_ping_interval", false);
		syncNwprofPref(prefs, "pref_nwprof_3_pong_expires", false);
		syncNwprofPref(prefs, "pref_nwprof_4_ping_interval", false);
		syncNwprofPref(prefs, "pref_nwprof_4_pong_expires", false);
		syncNwprofPref(prefs, "pref_nwprof_5_ping_interval", false);
		syncNwprofPref(prefs, "pref_nwprof_5_pong_expires", false);
		syncNwprofPref(prefs, "pref_nwprof_6_ping_interval", false);
		syncNwprofPref(prefs, "pref_nwprof_6_pong_expires", false);
		syncNwprofPref(prefs, "pref_nwprof_7_ping_interval", false);
		syncNwprofPref(prefs, "pref_nwprof_7_pong_expires", false);
		syncNwprofPref(prefs, "pref_nwprof_8_ping_interval", false);
		syncNwprofPref(prefs, "pref_nwprof_8_pong_expires", false);
	}

	/**
	 * Keys not listed here leave the store and the screen untouched. Setting ids run in pairs from
	 * 1114116: profile n uses 1114116 + 2(n-1) for its ping interval and one more for its pong
	 * expiry, so profile 3 uses 1114120 and 1114121.
	 */
	protected void syncNwprofPref(SharedPreferences prefs, String key, boolean save) {
		int settingId;
		if ("pref_enable_nwprof".equals(key))
		{
			// Profiles 2 to 8 are only editable while the feature is on
			boolean enabled = syncBooleanPref("pref_enable_nwprof",
			                                  "beagle", 1179650, save);
			// If the checkbox is missing, syncBooleanPref returns false and all fourteen fields
			// below are disabled. Profile 1 stays editable either way.
			findPreferenceByKey("pref_nwprof_2_ping_interval").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_2_pong_expires").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_3_ping_interval").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_3_pong_expires").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_4_ping_interval").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_4_pong_expires").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_5_ping_interval").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_5_pong_expires").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_6_ping_interval").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_6_pong_expires").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_7_ping_interval").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_7_pong_expires").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_8_ping_interval").setEnabled(enabled);
			findPreferenceByKey("pref_nwprof_8_pong_expires").setEnabled(enabled);
		} else if ("pref_nwprof_1_ping_interval".equals(key)) {
			settingId = 1114116;
			syncIntPref("pref_nwprof_1_ping_interval", "beagle", settingId, save);
		} else if ("pref_nwprof_1_pong_expires".equals(key)) {
			settingId = 1114117;
			syncIntPref("pref_nwprof_1_pong_expires", "beagle", settingId, save);
		} else if ("pref_nwprof_2_ping_interval".equals(key)) {
			settingId = 1114118;
			syncIntPref("pref_nwprof_2_ping_interval", "beagle", settingId, save);
		} else if ("pref_nwprof_2_pong_expires".equals(key)) {
			settingId = 1114119;
			syncIntPref("pref_nwprof_2_pong_expires", "beagle", settingId, save);
		} else if ("pref_nwprof_3_ping_interval".equals(key)) {
			settingId = 1114120;
			syncIntPref("pref_nwprof_3_ping_interval", "beagle", settingId, save);
		} else if ("pref_nwprof_3_pong_expires".equals(key)) {
			settingId = 1114121;
			syncIntPref("pref_nwprof_3_pong_expires", "beagle", settingId, save);
		} else if ("pref_nwprof_4_ping_interval".equals(key)) {
			settingId = 1114122;
			syncIntPref("pref_nwprof_4_ping_interval", "beagle", settingId, save);
		} else if ("pref_nwprof_4_pong_expires".equals(key)) {
			settingId = 1114123;
			syncIntPref("pref_nwprof_4_pong_expires", "beagle", settingId, save);
		} else if ("pref_nwprof_5_ping_interval".equals(key)) {
			settingId = 1114124;
			syncIntPref("pref_nwprof_5_ping_interval", "beagle", settingId, save);
		} else if ("pref_nwprof_5_pong_expires".equals(key)) {
			settingId = 1114125;
			syncIntPref("pref_nwprof_5_pong_expires", "beagle", settingId, save);
		} else if ("pref_nwprof_6_ping_interval".equals(key)) {
			settingId = 1114126;
			syncIntPref("pref_nwprof_6_ping_interval", "beagle", settingId, save);
		} else if ("pref_nwprof_6_pong_expires".equals(key)) {
			settingId = 1114127;
			syncIntPref("pref_nwprof_6_pong_expires", "beagle", settingId, save);
		} else if ("pref_nwprof_7_ping_interval".equals(key)) {
			settingId = 1114128;
			syncIntPref("pref_nwprof_7_ping_interval", "beagle", settingId, save);
		} else if ("pref_nwprof_7_pong_expires".equals(key)) {
			settingId = 1114129;
			syncIntPref("pref_nwprof_7_pong_expires", "beagle", settingId, save);
		} else if ("pref_nwprof_8_ping_interval".equals(key)) {
			settingId = 1114130;
			syncIntPref("pref_nwprof_8_ping_interval", "beagle", settingId, save);
		} else if ("pref_nwprof_8_pong_expires".equals(key)) {
			settingId = 1114131;
			syncIntPref("pref_nwprof_8_pong_expires", "beagle", settingId, save);
		}
	}

	/**
	 * With save false, the stored value is loaded into the checkbox; with save true, the checkbox
	 * state is stored. Returns that state, or false when the preference isn't found.
	 */
	protected boolean syncBooleanPref(String key, String label, int settingId, boolean save)
	{
		CheckBoxPreference checkBoxPref = (CheckBoxPreference)findPreferenceByKey(key);
		boolean bval = false;
		if(checkBoxPref != null)
		{
			if(!save)
			{
				bval = prefStore.getBoolean(label, settingId);
				checkBoxPref.setChecked(bval);
			}
			bval = checkBoxPref.isChecked();
			if(save)
			{
				prefStore.setBoolean(label, settingId, bval);
			}
		}
		return bval;
	}

	/**
	 * Follows the same load-or-save flow for an int field and returns the value used, or -1 when
	 * the preference isn't found. Unparsable text doesn't end the sync here: the stored value is
	 * restored, shown in the summary and, on save, written back.
	 */
	protected int syncIntPref(String key, String label, int settingId, boolean save) {
		EditTextPreference intPref = (EditTextPreference) findPreferenceByKey(key);
		int intval = -1;
		if (intPref != null) {
			if (!save) {
				int val = prefStore.getIntValue(label, settingId);
				String strval = Integer.toString(val);
				intPref.setText(strval);
			}
			// The summary is compared against getInt's result: if it returns 30 and the field
			// reads "30", the summary becomes "30 (default)".
			int defval = prefStore.getInt(label, settingId);
			String strval_ = intPref.getText();
			// Text that is null, empty or not an int makes Integer.valueOf throw
			// NumberFormatException, and the stored value is then put back in the field.
			try {
				intval = Integer.valueOf(strval_);
			} catch (NumberFormatException e) {
				intval = prefStore.getIntValue(label, settingId);
				strval_ = Integer.toString(intval);
				intPref.setText(strval_);
			}
			boolean isDefault = (intval == defval);
			if (isDefault) {
				strval_ += " (default)";
			}
			intPref.setSummary(strval_);
			if (save) {
				// On the save path after a parse failure, this writes back the stored value that
				// was just restored.
				prefStore.setInt(label, settingId, intval);
			}
		}
		return intval;
	}

	@Override
	public void onResume()
	{
		Logger.debug("Com9916Activity", "onResume");
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onPause()
	{
		Logger.debug("Com9916Activity", "onPause");
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	private class NwprofPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			Logger.debug("Com9916Activity", "onSharedPreferenceChanged; key=[" + key + "]");
			// A null key is ignored, since no branch of syncNwprofPref could match it.
			if(key == null)
			{
				return;
			}
			syncNwprofPref(sharedPreferences, key, true);
		}
	}
}
