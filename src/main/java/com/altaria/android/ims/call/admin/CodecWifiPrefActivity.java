/*
 * Keeps the Wi-Fi codec settings screen in step with a SettingStore, with the same structure as
 * the mobile screen but with its own keys and setting codes. onResume loads every listed setting
 * from the store into its widget. Later user changes arrive through the shared-preference
 * listener, are written to the store and are pushed to CallControl. applyPref dispatches each key
 * to a checkbox, edit-text or modeset handler. Its isOnChange flag chooses loading (false) or
 * saving (true).
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.util.MultiCheckListPreference;

import app.util.Logger;

import app.call.SettingStore;

import app.sound.CallControl;

import sip.session.AmrModeset;

public class CodecWifiPrefActivity extends BasePreferenceActivity
{
	/**
	 * Forwards every shared-preference change made while the screen is resumed to applyPref in
	 * saving mode.
	 */
	private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onSharedPreferenceChanged(
					final SharedPreferences sharedPrefs,
					final String key)
		{
			Logger.info(TAG, "onSharedPreferenceChanged; key=["+key+"]");
			// A null key identifies no setting, so the event is ignored.
			if(key == null)
			{
				return;
			}
			applyPref(sharedPrefs, key, true);
		}
	}

	private final static String TAG = "CodecWifiPrefActivity";
	/**
	 * Kept as a field so onPause can unregister exactly the instance onResume registered, and so
	 * it stays referenced while registered.
	 */
	private PrefChangeListener changeListener = new PrefChangeListener();
	private SharedPreferences prefs;
	private SettingStore prefStore;

	/**
	 * When loading, the checkbox is set from the stored boolean. When saving, its current state is
	 * stored and synced to CallControl. If the key is not in the layout, the lookup returns null
	 * and nothing happens.
	 */
	private void applyCheckBoxPref(
					final String key,
					final int    prefCode,
					final boolean				   isOnChange)
	{
		final TwoStatePreference checkBoxPref = (CheckBoxPreference)findPreferenceByKey(key);
		if(checkBoxPref != null)
		{
			boolean isChecked;
			if(!isOnChange)
			{
				isChecked = prefStore.getBooleanSetting(prefCode);
				checkBoxPref.setChecked(isChecked);
			}
			isChecked = checkBoxPref.isChecked();
			if(isOnChange)
			{
				prefStore.setSettingFlag(prefCode, isChecked);
				CallControl.syncBoolConfig(prefCode, isChecked);
			}
		}
	}

	/**
	 * When loading, the stored integer is written into the field. Then the text is parsed, and the
	 * summary gets " (default)" when the number equals the getIntSetting value. For example, with
	 * that value at 10, "10" shows "10 (default)" and "12" shows "12".
	 */
	private void applyEditTextPref(
					final String key,
					final int    prefCode,
					final boolean				   isOnChange)
	{
		final EditTextPreference editTextPref = (EditTextPreference)findPreferenceByKey(key);
		if(editTextPref != null)
		{
			int intValue;
			if(!isOnChange)
			{
				intValue = prefStore.getIntValue(prefCode);
				editTextPref.setText(Integer.toString(intValue));
			}
			final int defautIntValue = prefStore.getIntSetting(prefCode);
			final String stringValue = editTextPref.getText();
			try
			{
				// Empty or null text also raises NumberFormatException here.
				intValue = Integer.valueOf(stringValue);
			}
			catch(NumberFormatException e)
			{
				// Text that is not a number is left in the field as typed. The summary is not
				// updated and nothing is stored or synced.
				return;
			}
			final String summary;
			if(intValue == defautIntValue)
			{
				summary = stringValue + " (default)";
			}
			else
			{
				summary = stringValue;
			}
			editTextPref.setSummary(summary);
			// Writes and syncs only on a user change, never while loading.
			if(isOnChange)
			{
				prefStore.setSettingInt(prefCode, intValue);
				CallControl.syncIntConfig(prefCode, intValue);
			}
		}
	}

	/**
	 * Maps each Wi-Fi key to its setting code and handler; any other key is ignored. Adding a
	 * setting means adding a branch here and a call in applyAllPrefs.
	 */
	private void applyPref(
					final SharedPreferences sharedPrefs,
					final String key,
					final boolean				  isOnChange)
	{
		final String checkBoxKey;
		final String textKey;
		final int checkBoxCode;
		final int textCode;
		if("pref_srtp_support_wifi".equals(key))
		{
			checkBoxKey = "pref_srtp_support_wifi";
			checkBoxCode = 131091;
			applyCheckBoxPref(checkBoxKey, checkBoxCode, isOnChange);
		}
		else if("pref_amr_support_wifi".equals(key))
		{
			checkBoxKey = "pref_amr_support_wifi";
			checkBoxCode = 131079;
			applyCheckBoxPref(checkBoxKey, checkBoxCode, isOnChange);
		}
		else if("pref_amr_priority_wifi".equals(key))
		{
			textKey = "pref_amr_priority_wifi";
			textCode = 65571;
			applyEditTextPref(textKey, textCode, isOnChange);
		}
		else if("pref_amr_modeset_wifi".equals(key))
		{
			// The widget stores the modeset as a string and the store as an int, so AmrModeset
			// converts in each direction.
			final String modesetPrefKey = "pref_amr_modeset_wifi";
			final int modesetPrefCode = 65568;
			final MultiCheckListPreference  multiCheckListPref =
						(MultiCheckListPreference)findPreferenceByKey(modesetPrefKey);
			if(multiCheckListPref != null)
			{
				int configIntValue;
				String modesetStr;
				if(!isOnChange)
				{
					configIntValue = prefStore.getIntValue(modesetPrefCode);
					modesetStr = AmrModeset.toModesetString(configIntValue);
					multiCheckListPref.setValue(modesetStr);
				}
				configIntValue = prefStore.getIntSetting(modesetPrefCode);
				modesetStr = multiCheckListPref.getValue();
				// The widget string is converted back even on load, so the summary, log and saved
				// value all come from the widget. The log prints hex, so 15 shows as 0xf.
				int savedSettings = AmrModeset.toConfigValue(modesetStr);
				Logger.info(TAG, "modeset=["+modesetStr+"], config=["+
					"0x"+Integer.toHexString(savedSettings)+"]");
				final String summary;
				if(savedSettings == configIntValue)
				{
					summary = modesetStr + " (default)";
				}
				else
				{
					summary = modesetStr;
				}
				multiCheckListPref.setSummary(summary);
				if(isOnChange)
				{
					prefStore.setSettingInt(modesetPrefCode, savedSettings);
					CallControl.syncIntConfig(modesetPrefCode, savedSettings);
				}
			}
		}
		else if("pref_g711a_support_wifi".equals(key))
		{
			checkBoxKey = "pref_g711a_support_wifi";
			checkBoxCode = 131081;
			applyCheckBoxPref(checkBoxKey, checkBoxCode, isOnChange);
		}
		else if("pref_g711a_priority_wifi".equals(key))
		{
			textKey = "pref_g711a_priority_wifi";
			textCode = 65573;
			applyEditTextPref(textKey, textCode, isOnChange);
		}
		else if("pref_g711u_support_wifi".equals(key))
		{
			checkBoxKey = "pref_g711u_support_wifi";
			checkBoxCode = 131083;
			applyCheckBoxPref(checkBoxKey, checkBoxCode, isOnChange);
		}
		else if("pref_g711u_priority_wifi".equals(key))
		{
			textKey = "pref_g711u_priority_wifi";
			textCode = 65575;
			applyEditTextPref(textKey, textCode, isOnChange);
		}
		else if("pref_g722_support_wifi".equals(key))
		{
			checkBoxKey = "pref_g722_support_wifi";
			checkBoxCode = 131085;
			applyCheckBoxPref(checkBoxKey, checkBoxCode, isOnChange);
		}
		else if("pref_g722_priority_wifi".equals(key))
		{
			textKey = "pref_g722_priority_wifi";
			textCode = 65577;
			applyEditTextPref(textKey, textCode, isOnChange);
		}
		else if("pref_g729_support_wifi".equals(key))
		{
			checkBoxKey = "pref_g729_support_wifi";
			checkBoxCode = 131087;
			applyCheckBoxPref(checkBoxKey, checkBoxCode, isOnChange);
		}
		else if("pref_g729_priority_wifi".equals(key))
		{
			textKey = "pref_g729_priority_wifi";
			textCode = 65579;
			applyEditTextPref(textKey, textCode, isOnChange);
		}
	}

	/**
	 * Runs applyPref in loading mode for every handled key, in the listed order. Nothing is
	 * written to the store here.
	 */
	private void applyAllPrefs()
	{
		final SharedPreferences sharedPrefs = prefs;
		applyPref(sharedPrefs, "pref_srtp_support_wifi", false);
		applyPref(sharedPrefs, "pref_amr_support_wifi", false);
		applyPref(sharedPrefs, "pref_amr_priority_wifi", false);
		applyPref(sharedPrefs, "pref_amr_modeset_wifi", false);
		applyPref(sharedPrefs, "pref_g711a_support_wifi", false);
		applyPref(sharedPrefs, "pref_g711a_priority_wifi", false);
		applyPref(sharedPrefs, "pref_g711u_support_wifi", false);
		applyPref(sharedPrefs, "pref_g711u_priority_wifi", false);
		applyPref(sharedPrefs, "pref_g722_support_wifi", false);
		applyPref(sharedPrefs, "pref_g722_priority_wifi", false);
		applyPref(sharedPrefs, "pref_g729_support_wifi", false);
		applyPref(sharedPrefs, "pref_g729_priority_wifi", false);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		Logger.info(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		// Built in onCreate so it is ready before the first onResume loads values.
		prefStore = new SettingStore(this, "spitz.call", MODE_PRIVATE);
		setPreferenceFragment(ResourceIds.LayoutResources.codecWifiPrefs());
	}

	@Override
	public void onPause()
	{
		Logger.info(TAG, "onPause");

		super.onPause();
		// prefs was assigned in onResume, which always precedes this pause.
		prefs.unregisterOnSharedPreferenceChangeListener(changeListener);
	}

	@Override
	public void onResume()
	{
		Logger.info(TAG, "onResume");

		super.onResume();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered before applyAllPrefs, so any shared-preference change caused by loading
		// values is also delivered to the listener and handled in saving mode.
		prefs.registerOnSharedPreferenceChangeListener(changeListener);
		applyAllPrefs();
	}
}
