package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;

import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

import app.call.ComUtil;

import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

/**
 * Debug settings of the app (log level, crash and logcat files, logcat filter, service recovery
 * interval), kept under LABEL in the settings database. A subclass names the preference keys and
 * the preference screen. In applyPrefChange and refreshIntPref, empty false loads the preference
 * from the settings and empty true saves the preference into them.
 */
public abstract class BaseDebugAppSettingsActivity extends BasePreferenceActivity {

	private ImsSettingsHandler settings;
	private final PrefChangeListener prefListener = new PrefChangeListener();

	protected abstract String getTagName();

	protected abstract String getLogLevelKey();

	protected abstract String getCrashMaxFilesKey();

	protected abstract String getLogcatMaxFilesKey();

	protected abstract String getLogcatMaxSizeKey();

	protected abstract String getLogcatFilterLevelKey();

	protected abstract String getLogcatFilterTagsKey();

	protected abstract String getMailAddrKey();

	protected abstract String getMailPasswordKey();

	protected abstract String getFirebaseEnabledKey();

	protected abstract String getServiceRecoveryIntervalKey();

	/** The preference screen of this activity. */
	protected abstract int getServiceRecoveryDefault();

	protected ImsSettingsHandler getSettings() {
		return settings;
	}

	protected void loadAllPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		applyPrefChange(prefs, getLogLevelKey(), false);
		applyPrefChange(prefs, getCrashMaxFilesKey(), false);
		applyPrefChange(prefs, getLogcatMaxFilesKey(), false);
		applyPrefChange(prefs, getLogcatMaxSizeKey(), false);
		applyPrefChange(prefs, getLogcatFilterLevelKey(), false);
		applyPrefChange(prefs, getLogcatFilterTagsKey(), false);
		applyPrefChange(prefs, getMailAddrKey(), false);
		applyPrefChange(prefs, getMailPasswordKey(), false);
		applyPrefChange(prefs, getServiceRecoveryIntervalKey(), false);
	}

	/**
	 * The mail address and password live only in the preferences; only their summaries are set
	 * here, the password masked.
	 */
	protected void applyPrefChange(SharedPreferences prefs, String key, boolean empty) {
		if (getLogLevelKey().equals(key)) {
			refreshIntPref(key, PrefKeys.LOG_LEVEL, empty);
		} else if (getCrashMaxFilesKey().equals(key)) {
			refreshIntPref(key, PrefKeys.CRASH_LOG_MAX_FILES, empty);
		} else if (getLogcatMaxFilesKey().equals(key)) {
			refreshIntPref(key, PrefKeys.KEY_ROTATION_COUNT, empty);
		} else if (getLogcatMaxSizeKey().equals(key)) {
			refreshIntPref(key, PrefKeys.KEY_MAX_FILE_SIZE, empty);
		} else if (getServiceRecoveryIntervalKey().equals(key)) {
			refreshIntPref(key, PrefKeys.RECOVERY_INTERVAL, empty);
		} else if (getLogcatFilterLevelKey().equals(key)) {
			refreshStringPref(key, PrefKeys.KEY_LOG_LEVEL, empty);
		} else if (getLogcatFilterTagsKey().equals(key)) {
			refreshStringPref(key, PrefKeys.KEY_FILTER_TAGS, empty);
		} else if (getMailAddrKey().equals(key) || getMailPasswordKey().equals(key)) {
			EditTextPreference pref = (EditTextPreference) findPreferenceByKey(key);
			if (pref != null) {
				String text = pref.getText();
				if (text != null && getMailPasswordKey().equals(key)) {
					text = text.replaceAll(".", "*");
				}
				pref.setSummary(text);
			}
		}
	}

	protected void refreshIntPref(String key, int id, boolean empty) {
		EditTextPreference pref = (EditTextPreference) findPreferenceByKey(key);
		if (pref != null) {
			if (!empty) {
				pref.setText(Integer.toString(settings.getIntValue(ImsConstants.LABEL, id)));
			}
			String text = pref.getText();
			pref.setSummary(text);
			if (empty) {
				try {
					ComUtil.updateIntSettingForCall(this, id, Integer.parseInt(text));
				} catch (NumberFormatException e) {
					Logger.warn(getTagName(), "not a number. key=[" + key + "]", e);
				}
			}
		}
	}

	private void refreshStringPref(String key, int id, boolean empty) {
		EditTextPreference pref = (EditTextPreference) findPreferenceByKey(key);
		if (pref != null) {
			if (!empty) {
				pref.setText(settings.getStringValue(ImsConstants.LABEL, id));
			}
			String text = pref.getText();
			pref.setSummary(text);
			if (empty) {
				ComUtil.updateStringSettingForCall(this, id, text);
			}
		}
	}

	@Override
	public void onHostReady() {
		loadAllPrefs();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info(getTagName(), "onCreate");
		super.onCreate(savedInstanceState);
		// settings must exist before the screen's preferences are loaded
		settings = new ImsSettingsHandler(this);
		setPreferenceFragment(getServiceRecoveryDefault());
	}

	@Override
	public void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Logger.info(getTagName(), "onSharedPreferenceChanged; key=[" + key + "]");
			if (key == null) {
				return;
			}
			applyPrefChange(prefs, key, true);
		}
	}
}
