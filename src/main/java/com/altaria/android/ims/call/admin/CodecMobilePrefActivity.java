/*
 * Keeps the mobile-network codec settings screen in step with a SettingStore. On each resume every
 * listed preference is loaded from the store into its widget. After that, each change the user
 * makes is written back to the store and pushed to CallControl. applyPref maps a preference key to
 * its numeric setting code and hands it to the checkbox, edit-text or modeset handler. The
 * isOnChange flag picks the direction: false copies store to widget, true copies widget to store.
 * prefStore is built in onCreate before onResume loads anything, and the change listener is
 * registered only between onResume and onPause.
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

public class CodecMobilePrefActivity extends BasePreferenceActivity
{
	/**
	 * Receives each shared-preference write made while the screen is resumed and routes it through
	 * applyPref in the saving direction.
	 */
	private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onSharedPreferenceChanged(
					final SharedPreferences sharedPrefs,
					final String key)
		{
			Logger.info(TAG, "onSharedPreferenceChanged; key=["+key+"]");
			// A null key names no single setting, so nothing is applied.
			if(key == null)
			{
				return;
			}
			applyPref(sharedPrefs, key, true);
		}
	}

	private final static String TAG = "CodecMobilePrefActivity";
	/**
	 * Held in a field so the same instance registered in onResume is unregistered in onPause and
	 * stays reachable while registered.
	 */
	private PrefChangeListener changeListener = new PrefChangeListener();
	private SharedPreferences prefs;
	private SettingStore prefStore;

	/**
	 * Loading sets the checkbox from the stored boolean. Saving reads the state the user just set,
	 * writes it to the store and passes it to CallControl. A key that is not in the layout yields
	 * null, and the call then does nothing.
	 */
	private void applyCheckBoxPref(
					final String key,
					final int      prefCode,
					final boolean  isOnChange)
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
	 * Loading puts the stored integer into the field as text. Both directions then parse the field
	 * text and build the summary. The value from getIntSetting is the one whose match adds "
	 * (default)": with that value at 3, text "3" shows "3 (default)" and text "5" shows "5".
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
				// Integer.valueOf throws NumberFormatException for empty or null text as well, so
				// those cases take the catch path.
				intValue = Integer.valueOf(stringValue);
			}
			catch(final NumberFormatException e)
			{
				// Text that is not a number is replaced with the stored value.
				editTextPref.setText(Integer.toString(prefStore.getIntValue(prefCode)));
				// For such text nothing is saved or synced, and the summary keeps its previous
				// value.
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
			// Only a user change reaches the store and CallControl; loading never writes back from
			// here.
			if(isOnChange)
			{
				prefStore.setSettingInt(prefCode, intValue);
				CallControl.syncIntConfig(prefCode, intValue);
			}
		}
	}

	/**
	 * Each branch pairs one preference key with its setting code, and unlisted keys fall through
	 * with no effect. A new codec setting needs a branch here and a matching call in
	 * applyAllPrefs.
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
		if("pref_srtp_support_3g".equals(key))
		{
			checkBoxKey = "pref_srtp_support_3g";
			checkBoxCode = 131090;
			applyCheckBoxPref(checkBoxKey, checkBoxCode, isOnChange);
		}
		else if("pref_amr_support_3g".equals(key))
		{
			checkBoxKey = "pref_amr_support_3g";
			checkBoxCode = 131078;
			applyCheckBoxPref(checkBoxKey, checkBoxCode, isOnChange);
		}
		else if("pref_amr_priority_3g".equals(key))
		{
			textKey = "pref_amr_priority_3g";
			textCode = 65570;
			applyEditTextPref(textKey, textCode, isOnChange);
		}
		else if("pref_amr_modeset_3g".equals(key))
		{
			// The modeset widget holds a string while the store holds an int. AmrModeset converts
			// the int to a string when loading, and the string back to an int for comparing and
			// saving.
			final String modesetPrefKey = "pref_amr_modeset_3g";
			final int modesetPrefCode = 65567;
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
				// The widget string is converted back even when loading, so the summary and log
				// reflect what the widget actually holds. The log shows the value in hex: 255
				// appears as 0xff.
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
		else if("pref_g711a_support_3g".equals(key))
		{
			checkBoxKey = "pref_g711a_support_3g";
			checkBoxCode = 131080;
			applyCheckBoxPref(checkBoxKey, checkBoxCode, isOnChange);
		}
		else if("pref_g711a_priority_3g".equals(key))
		{
			textKey = "pref_g711a_priority_3g";
			textCode = 65572;
			applyEditTextPref(textKey, textCode, isOnChange);
		}
		else if("pref_g711u_support_3g".equals(key))
		{
			checkBoxKey = "pref_g711u_support_3g";
			checkBoxCode = 131082;
			applyCheckBoxPref(checkBoxKey, checkBoxCode, isOnChange);
		}
		else if("pref_g711u_priority_3g".equals(key))
		{
			textKey = "pref_g711u_priority_3g";
			textCode = 65574;
			applyEditTextPref(textKey, textCode, isOnChange);
		}
		else if("pref_g722_support_3g".equals(key))
		{
			checkBoxKey = "pref_g722_support_3g";
			checkBoxCode = 131084;
			applyCheckBoxPref(checkBoxKey, checkBoxCode, isOnChange);
		}
		else if("pref_g722_priority_3g".equals(key))
		{
			textKey = "pref_g722_priority_3g";
			textCode = 65576;
			applyEditTextPref(textKey, textCode, isOnChange);
		}
		else if("pref_g729_support_3g".equals(key))
		{
			checkBoxKey = "pref_g729_support_3g";
			checkBoxCode = 131086;
			applyCheckBoxPref(checkBoxKey, checkBoxCode, isOnChange);
		}
		else if("pref_g729_priority_3g".equals(key))
		{
			textKey = "pref_g729_priority_3g";
			textCode = 65578;
			applyEditTextPref(textKey, textCode, isOnChange);
		}
	}

	/**
	 * Loads every setting handled by applyPref into its widget, in the order listed. None of these
	 * calls writes to the store.
	 */
	private void applyAllPrefs()
	{
		final SharedPreferences sharedPrefs = prefs;
		applyPref(sharedPrefs, "pref_srtp_support_3g", false);
		applyPref(sharedPrefs, "pref_amr_support_3g", false);
		applyPref(sharedPrefs, "pref_amr_priority_3g", false);
		applyPref(sharedPrefs, "pref_amr_modeset_3g", false);
		applyPref(sharedPrefs, "pref_g711a_support_3g", false);
		applyPref(sharedPrefs, "pref_g711a_priority_3g", false);
		applyPref(sharedPrefs, "pref_g711u_support_3g", false);
		applyPref(sharedPrefs, "pref_g711u_priority_3g", false);
		applyPref(sharedPrefs, "pref_g722_support_3g", false);
		applyPref(sharedPrefs, "pref_g722_priority_3g", false);
		applyPref(sharedPrefs, "pref_g729_support_3g", false);
		applyPref(sharedPrefs, "pref_g729_priority_3g", false);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		Logger.info(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		// Created here so it exists before onResume first calls applyAllPrefs.
		prefStore = new SettingStore(this, "spitz.call", MODE_PRIVATE);
		setPreferenceFragment(ResourceIds.LayoutResources.codecMobilePrefs());
	}

	@Override
	public void onPause()
	{
		Logger.info(TAG, "onPause");

		super.onPause();
		// Stops saving changes while the screen is not in front; prefs is the instance registered
		// in onResume.
		prefs.unregisterOnSharedPreferenceChangeListener(changeListener);
	}

	@Override
	public void onResume()
	{
		Logger.info(TAG, "onResume");

		super.onResume();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener is registered before applyAllPrefs, so any shared-preference change caused
		// by loading stored values also reaches it and goes through the saving path.
		prefs.registerOnSharedPreferenceChangeListener(changeListener);
		applyAllPrefs();
	}
}
