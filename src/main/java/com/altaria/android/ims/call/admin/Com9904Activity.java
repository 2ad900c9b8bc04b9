/*
 * Second admin screen that syncs integer timer settings between text preferences and an
 * ImsSettingsHandler store. syncPrefByKey maps each handled key to a namespace, a setting id and a
 * string resource holding its default. syncIntPref then loads or saves the number and marks the
 * summary when the text equals that default. The default SharedPreferences is fetched once in
 * onCreate. Each onResume creates a new handler, loads all keys, then registers the listener, and
 * onPause unregisters it and calls AccountResolver.release.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import app.notification.ResourceRegistry;
import app.sound.CallControl;
import app.util.Logger;
import app.util.SecureSettingsUtils;
import app.voip.bridge.ImsSettingsHandler;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

import account.AccountResolver;

public class Com9904Activity extends BasePreferenceActivity {
	private SharedPreferences preferences;
	/**
	 * Final field assigned in the constructor, so onResume and onPause register and unregister the
	 * same listener instance.
	 */
	private final PreferenceChangeListener listener;
	protected ImsSettingsHandler settings;

	public Com9904Activity() {
		super();
		listener = new PreferenceChangeListener();
	}

	private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Logger.d(Com9904Activity.class.getSimpleName(),
					"onSharedPreferenceChanged; key=["+key+"]");
			// A null key gives nothing to look up, so the callback stops here.
			if (key == null) {
				return;
			}
			syncPrefByKey(sharedPreferences, key, true);
		}
	}

	private String resolveString(int id) {
		// The default resource string is kept in its stored form; syncIntPref compares its plain
		// value with the field text.
		return SecureSettingsUtils.decrypt(getString(id));
	}

	/**
	 * strId names the string resource whose value, after resolveString, is compared with the field
	 * text to mark the default.
	 */
	protected void syncIntPref(String key, String ns, int id, boolean save, int strId) {
		EditTextPreference pref = (EditTextPreference)findPreferenceByKey(key);
		String value;
		String show;
		if (save) {
			// The widget text is parsed first. Only a valid number is written to the store.
			value = pref.getText();
			try {
				int v = Integer.valueOf(value);
				settings.setInt(ns, id, v);
				// Call settings are also pushed to the running call control.
				if ("spitz.call" == ns) {
					CallControl.syncIntConfig(id, v);
				}
			} catch (NumberFormatException e) {
				// For non-numeric text, nothing is written. The widget shows the stored number
				// again, and the summary uses that text.
				int v = settings.getIntValue(ns, id);
				value = ""+v;
				pref.setText(value);
			}
		} else {
			int v = settings.getIntValue(ns, id);
			value = ""+v;
			pref.setText(value);
		}
		// "(default)" is appended only when the text equals the default value.
		if (value.equals(resolveString(strId))) {
			show = value+" (default)";
		} else {
			show = value;
		}
		pref.setSummary(show);
	}

	/**
	 * Each handled key sets all three of ns, id and strId before syncIntPref runs. Any other key
	 * returns early without touching a widget.
	 */
	protected void syncPrefByKey(SharedPreferences sharedPreferences, String key, boolean save) {
		int strId;
		String ns;
		int id;
		if ("pref_flow_recover_base".equals(key)) {
			ns = "framework";
			id = 65560;
			strId = ResourceIds.StringIds.getFlowRecoverBaseDefault();
		} else if ("pref_flow_recover_max".equals(key)) {
			ns = "framework";
			id = 65561;
			strId = ResourceIds.StringIds.getFlowRecoverMaxDefault();
		} else if ("pref_reg_expires".equals(key)) {
			ns = "framework.core";
			id = 65539;
			strId = ResourceIds.StringIds.getRegExpiresDefault();
		} else if ("pref_session_expires".equals(key)) {
			ns = "spitz.call";
			id = 65542;
			strId = ResourceIds.StringIds.getSessionExpiresDefault();
		} else if ("pref_ping_interval".equals(key)) {
			ns = "framework";
			id = 65558;
			strId = ResourceIds.StringIds.getPingIntervalDefault();
		} else if ("pref_pong_expires".equals(key)) {
			ns = "framework";
			id = 65559;
			strId = ResourceIds.StringIds.getPongExpiresDefault();
		} else if ("pref_send_invite_timer".equals(key)) {
			ns = "spitz.call";
			id = 65545;
			strId = ResourceIds.StringIds.getSendInviteTimerDefault();
		} else if ("pref_invite_response_timer".equals(key)) {
			ns = "spitz.call";
			id = 65546;
			strId = ResourceIds.StringIds.getInviteResponseTimerDefault();
		} else if ("pref_tcp_recovery_x1".equals(key)) {
			ns = ImsConstants.LABEL;
			id = PrefKeys.TCP_RECOVERY_X1;
			strId = ResourceIds.StringIds.getTcpRecoveryX1Default();
		} else if ("pref_tcp_recovery_x2_1".equals(key)) {
			ns = ImsConstants.LABEL;
			id = PrefKeys.TCP_RECOVERY_X2_1;
			strId = ResourceIds.StringIds.getTcpRecoveryX21Default();
		} else if ("pref_tcp_recovery_x2_2".equals(key)) {
			ns = ImsConstants.LABEL;
			id = PrefKeys.TCP_RECOVERY_X2_2;
			strId = ResourceIds.StringIds.getTcpRecoveryX22Default();
		} else if ("pref_reg_recovery_guard_timer".equals(key)) {
			// The only key whose default comes from ResourceRegistry.stringIdsHolder rather than
			// ResourceIds.
			ns = "beagle";
			id = 1114132;
			strId = ResourceRegistry.stringIdsHolder.getRegRecoveryGuardDefault();
		} else {
			return;
		}
		syncIntPref(key, ns, id, save, strId);
	}

	protected void syncAllPrefs() {
		// Loads the twelve keys of syncPrefByKey with save=false, so every widget shows the value
		// in the store.
		SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(this);
		syncPrefByKey(ps, "pref_flow_recover_base", false);
		syncPrefByKey(ps, "pref_flow_recover_max", false);
		syncPrefByKey(ps, "pref_reg_expires", false);
		syncPrefByKey(ps, "pref_session_expires", false);
		syncPrefByKey(ps, "pref_ping_interval", false);
		syncPrefByKey(ps, "pref_pong_expires", false);
		syncPrefByKey(ps, "pref_send_invite_timer", false);
		syncPrefByKey(ps, "pref_invite_response_timer", false);
		syncPrefByKey(ps, "pref_tcp_recovery_x1", false);
		syncPrefByKey(ps, "pref_tcp_recovery_x2_1", false);
		syncPrefByKey(ps, "pref_tcp_recovery_x2_2", false);
		syncPrefByKey(ps, "pref_reg_recovery_guard_timer", false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(Com9904Activity.class.getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);
		setPreferenceFragment(ResourceIds.LayoutResources.getAdminLayoutTwo());
		// Fetched here once, unlike the sibling screens that fetch it in onResume. onPause relies
		// on it being set.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onPause() {
		Logger.d(Com9904Activity.class.getSimpleName(), "onPause");
		super.onPause();
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
		AccountResolver.release(this);
	}

	@Override
	public void onResume() {
		Logger.d(Com9904Activity.class.getSimpleName(), "onResume");
		super.onResume();
		// A new handler on every resume, so values changed elsewhere while paused are picked up by
		// the load below.
		settings = new ImsSettingsHandler(this);
		syncAllPrefs();
		// Registered only after the load, so the widget updates made by syncAllPrefs are not saved
		// back as edits.
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}

}
