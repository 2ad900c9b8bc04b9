/*
 * Edits a fixed set of host, port, ptime and timer settings held in a SettingStore opened in
 * onCreate, through a preference screen. Loading runs when onHostReady fires: applyAllPreferences
 * passes each key to applyPreference with getFromPrefs false, which copies the stored value into
 * the screen, attaches the validator and sets the summary. While the activity is resumed,
 * SharedPrefChangeListener sends each changed key back through applyPreference with getFromPrefs
 * true, which reads the screen text and writes it to the store. The remote host value also enables
 * or disables the other twelve fields.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.util.Logger;

import app.call.SettingStore;

public class Com9917Activity extends BasePreferenceActivity {

	private static final String TAG = "Com9917Activity";
	/**
	 * Keys of the screen's preferences, used both to find each preference and to route change
	 * callbacks in applyPreference.
	 */
	private static final String PREF_REMOTE_HOST = "pref_leading_rtp_remote_host";
	private static final String PREF_REMOTE_PORT = "pref_leading_rtp_remote_port";
	private static final String PREF_LOCAL_HOST = "pref_leading_rtp_local_host";
	private static final String PREF_LOCAL_PORT = "pref_leading_rtp_local_port";
	private static final String PREF_CALLER_PTIME_LENGTH = "pref_leading_rtp_caller_plength";
	private static final String PREF_CALLER_PTIME = "pref_leading_rtp_caller_ptime";
	private static final String PREF_TIMER_L1A = "pref_leading_rtp_timer_l1a";
	private static final String PREF_TIMER_L1B = "pref_leading_rtp_timer_l1b";
	private static final String PREF_CALLEE_PTIME_LENGTH = "pref_leading_rtp_callee_plength";
	private static final String PREF_CALLEE_PTIME = "pref_leading_rtp_callee_ptime";
	private static final String PREF_TIMER_L2A = "pref_leading_rtp_timer_l2a";
	private static final String PREF_TIMER_L2B = "pref_leading_rtp_timer_l2b";
	private static final String PREF_TIMER_PUSH_L2A = "pref_leading_rtp_timer_push_l2a";

	/**
	 * Opened in onCreate; every apply helper dereferences it, so no apply call may run before
	 * onCreate.
	 */
	private SettingStore store;
	/**
	 * Kept in a field so onPause unregisters the same instance that onResume registered.
	 */
	private final SharedPrefChangeListener prefsListener = new SharedPrefChangeListener();
	/**
	 * Shared by every EditTextPreference that applyIntPreference or applyStringPreference loads.
	 */
	private final PreferenceValueListener validator = new PreferenceValueListener();
	
	/**
	 * Returning false makes the preference keep its old text and skip persisting, so the save path
	 * in applyPreference never sees a refused value.
	 */
	private class PreferenceValueListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference key, Object newValue) {
			Logger.debug("Com9917Activity", "onPreferenceChange; Key="+"["+key.getKey()+"] newValue=["+newValue+"]");
			// Reject a blank value, except for the host preferences,
			// by returning false
			String pKey = key.getKey();
			// The cast assumes every preference using this listener is an EditTextPreference,
			// whose new value arrives as a String.
			String val = (String) newValue;
			if (PREF_REMOTE_HOST.equals(pKey)) {
				return true;
			}
			else if (PREF_LOCAL_HOST.equals(pKey)) {
				return true;
			}
			if (TextUtils.isEmpty(val)) {
				return false;
			}
			// parseInt also refuses text beyond int range, so "3000000000" returns false; "-5" is
			// accepted because no range is checked.
			try {
				Integer.parseInt(val);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}

	/**
	 * Loads (getFromPrefs false) or saves (true) one int setting, with spitzKey as the id given to
	 * the store. Returns the parsed value, or -1 when the preference is not on the screen.
	 */
	private int applyIntPreference(String prefKey, int spitzKey, boolean getFromPrefs) {
		int newValue = -1;
		EditTextPreference prefLeadingRtpTimerL2b = (EditTextPreference) findPreferenceByKey(prefKey);
		if (prefLeadingRtpTimerL2b != null) {
			if (!getFromPrefs) {
				// Load path only: copies the stored value into the text, then attaches the
				// validator so later edits are checked.
				prefLeadingRtpTimerL2b.setText(Integer.toString(store.getIntValue(spitzKey)));
				prefLeadingRtpTimerL2b.setOnPreferenceChangeListener(validator);
			}
			// The summary tags the value "(default)" when it equals what getIntSetting returns.
			// With text "20" and getIntSetting 20 the summary is "20 (default)"; with 30 it is
			// just "20".
			final int defaultValue = store.getIntSetting(spitzKey);
			final String valueStr = prefLeadingRtpTimerL2b.getText();
			// The text must parse as an int here, since the validator refuses any text that is not an int.
			newValue = Integer.valueOf(valueStr);
			prefLeadingRtpTimerL2b.setSummary(
					(newValue == defaultValue) ? valueStr + " (default)" : valueStr);
			// Save path: the text has already passed the validator and been persisted, so it is
			// pushed into the store as an int.
			if (getFromPrefs) {
				store.setSettingInt(spitzKey, newValue);
			}
		}
		return newValue;
	}

	/**
	 * String counterpart of applyIntPreference, with no parsing and no "(default)" tag; the
	 * summary is the raw text. Returns the text, or null if the preference is absent.
	 */
	private String applyStringPreference(String prefKey, int spitzKey, boolean getFromPrefs) {
		String newRemoteHost = null;
		EditTextPreference prefContactPort = (EditTextPreference) findPreferenceByKey(prefKey);
		if (prefContactPort != null) {
			if (!getFromPrefs) {
				prefContactPort.setText(store.getStringValue(spitzKey));
				prefContactPort.setOnPreferenceChangeListener(validator);
			}
			newRemoteHost = prefContactPort.getText();
			prefContactPort.setSummary(newRemoteHost);
			// Blank text is stored as is, because the validator lets host values through
			// unchecked.
			if (getFromPrefs) {
				store.setSettingString(spitzKey, newRemoteHost);
			}
		}
		return newRemoteHost;
	}

	/**
	 * Called for every key written to the default SharedPreferences while registered;
	 * applyPreference does nothing for keys it does not match.
	 */
	private class SharedPrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
			Logger.info("Com9917Activity", "onSharedPreferenceChanged; key=["+key+"]");
			// The framework can report a null key when the preferences are cleared; there is no
			// single setting to apply then.
			if (key == null) {
				return;
			}
			applyPreference(sharedPrefs, key, true);
		}
	}

	@Override
	public void onHostReady() {
		applyAllPreferences();
	}

	/**
	 * Order matters only for the enabled state. Remote host goes first and sets the enabled flag
	 * on the other twelve, and the later calls leave that flag untouched.
	 */
	private void applyAllPreferences() {
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		applyPreference(sharedPrefs, PREF_REMOTE_HOST, false);
		applyPreference(sharedPrefs, PREF_REMOTE_PORT, false);
		applyPreference(sharedPrefs, PREF_LOCAL_HOST, false);
		applyPreference(sharedPrefs, PREF_LOCAL_PORT, false);
		applyPreference(sharedPrefs, PREF_CALLER_PTIME_LENGTH, false);
		applyPreference(sharedPrefs, PREF_CALLER_PTIME, false);
		applyPreference(sharedPrefs, PREF_TIMER_L1A, false);
		applyPreference(sharedPrefs, PREF_TIMER_L1B, false);
		applyPreference(sharedPrefs, PREF_CALLEE_PTIME_LENGTH, false);
		applyPreference(sharedPrefs, PREF_CALLEE_PTIME, false);
		applyPreference(sharedPrefs, PREF_TIMER_L2A, false);
		applyPreference(sharedPrefs, PREF_TIMER_L2B, false);
		applyPreference(sharedPrefs, PREF_TIMER_PUSH_L2A, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Must exist before onHostReady or any listener callback, since every apply helper reads
		// it.
		store = new SettingStore(this, "spitz.call", 1);
		setPreferenceFragment(ResourceIds.LayoutResources.com9917Preferences());
	}

	@Override
	public void onPause() {
		Logger.info(TAG, "onPause");
		super.onPause();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Unregistered here, so edits reach the store only while the activity is resumed.
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
	}

	@Override
	public void onResume() {
		Logger.info(TAG, "onResume");
		super.onResume();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	private void applyPreference(SharedPreferences sharedPrefs, String prefKey, boolean getFromPrefs) {
		// Blank or null remote host text disables every other field, and non-blank text enables
		// them. This runs both on load and on each remote host edit.
		if (PREF_REMOTE_HOST.equals(prefKey)) {
			final String newRemoteHost = applyStringPreference(PREF_REMOTE_HOST, 1245186, getFromPrefs);
			boolean enabled = !TextUtils.isEmpty(newRemoteHost);
			findPreferenceByKey(PREF_REMOTE_PORT).setEnabled(enabled);
			// Only the local host preference may be missing here; the other lookups are
			// dereferenced directly.
			if (findPreferenceByKey(PREF_LOCAL_HOST) != null) {
				findPreferenceByKey(PREF_LOCAL_HOST).setEnabled(enabled);
			}
			findPreferenceByKey(PREF_LOCAL_PORT).setEnabled(enabled);
			findPreferenceByKey(PREF_CALLER_PTIME_LENGTH).setEnabled(enabled);
			findPreferenceByKey(PREF_CALLER_PTIME).setEnabled(enabled);
			findPreferenceByKey(PREF_TIMER_L1A).setEnabled(enabled);
			findPreferenceByKey(PREF_TIMER_L1B).setEnabled(enabled);
			findPreferenceByKey(PREF_CALLEE_PTIME_LENGTH).setEnabled(enabled);
			findPreferenceByKey(PREF_CALLEE_PTIME).setEnabled(enabled);
			findPreferenceByKey(PREF_TIMER_L2A).setEnabled(enabled);
			findPreferenceByKey(PREF_TIMER_L2B).setEnabled(enabled);
			findPreferenceByKey(PREF_TIMER_PUSH_L2A).setEnabled(enabled);
		}
		else if (PREF_REMOTE_PORT.equals(prefKey)) {
			applyIntPreference(PREF_REMOTE_PORT, 1114119, getFromPrefs);
		}
		else if (PREF_LOCAL_HOST.equals(prefKey)) {
			applyStringPreference(PREF_LOCAL_HOST, 1245187, getFromPrefs);
		}
		else if (PREF_LOCAL_PORT.equals(prefKey)) {
			applyIntPreference(PREF_LOCAL_PORT, 1114120, getFromPrefs);
		}
		else if (PREF_CALLER_PTIME_LENGTH.equals(prefKey)) {
			applyIntPreference(PREF_CALLER_PTIME_LENGTH, 1114121, getFromPrefs);
		}
		else if (PREF_CALLER_PTIME.equals(prefKey)) {
			applyIntPreference(PREF_CALLER_PTIME, 1114122, getFromPrefs);
		}
		else if (PREF_TIMER_L1A.equals(prefKey)) {
			applyIntPreference(PREF_TIMER_L1A, 1114123, getFromPrefs);
		}
		else if (PREF_TIMER_L1B.equals(prefKey)) {
			// An L1B change re-applies the local port in the same direction; on save, the current
			// local port text is written to the store again.
			applyIntPreference(PREF_TIMER_L1B, 1114124, getFromPrefs);
			// the local port preference is applied as well
			applyIntPreference(PREF_LOCAL_PORT, 1114120, getFromPrefs);
		}
		else if (PREF_CALLEE_PTIME_LENGTH.equals(prefKey)) {
			applyIntPreference(PREF_CALLEE_PTIME_LENGTH, 1114125, getFromPrefs);
		}
		else if (PREF_CALLEE_PTIME.equals(prefKey)) {
			applyIntPreference(PREF_CALLEE_PTIME, 1114126, getFromPrefs);
		}
		else if (PREF_TIMER_L2A.equals(prefKey)) {
			applyIntPreference(PREF_TIMER_L2A, 1114127, getFromPrefs);
		}
		else if (PREF_TIMER_L2B.equals(prefKey)) {
			applyIntPreference(PREF_TIMER_L2B, 1114128, getFromPrefs);
		}
		else if (PREF_TIMER_PUSH_L2A.equals(prefKey)) {
			applyIntPreference(PREF_TIMER_PUSH_L2A, 1114169, getFromPrefs);
		}
	}
	
}
