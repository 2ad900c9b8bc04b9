/*
 * Admin screen that copies a set of SIP registration settings between the preference widgets and
 * an ImsSettingsHandler store. onResume builds a new handler, loads every handled key into its
 * widget through syncAllPrefs with save=false, and only then registers the change listener. After
 * that, each change in the default SharedPreferences runs syncPref with save=true, which writes
 * the widget text or check state into the store and refreshes the summary. Some saves also notify
 * the application's registration controller. Saving the nickname or SIP domain rebuilds the stored
 * public user id.
 */
package com.altaria.android.ims.call.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import app.net.HeaderParseException;
import app.util.Logger;
import app.voip.bridge.ImsSettingsHandler;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

import net.oblafen.SipUri;

import account.AccountResolver;

import java.text.MessageFormat;

public class Com9903Activity extends BasePreferenceActivity {
	/**
	 * Default SharedPreferences, fetched in onResume; onPause unregisters the listener from this
	 * same instance.
	 */
	private SharedPreferences preferences;
	/**
	 * Kept in a field so the very object registered in onResume is the one unregistered in
	 * onPause.
	 */
	private final PreferenceChangeListener listener = new PreferenceChangeListener();
	/**
	 * Replaced with a new handler on every onResume; every sync method reads and writes settings
	 * through it.
	 */
	protected ImsSettingsHandler settings;

	private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			Logger.d(Com9903Activity.class.getSimpleName(),
					"onSharedPreferenceChanged; key=["+key+"]");
			// A null key names no single preference, so there is nothing to sync.
			if (key == null) {
				return;
			}
			// save=true because the change came from the widget, so its value goes to the store.
			// Keys written by storePref (pref_manual_*) also arrive here, and syncPref has no
			// branch for them.
			syncPref(sharedPreferences, key, true);
		}
	}

	private void syncPcscfAddr(SharedPreferences sharedPreferences, boolean save) {
		EditTextPreference pref = (EditTextPreference)findPreferenceByKey("pref_pcscf_addr");
		// When loading, the stored address is copied into the widget first, so both paths take the
		// summary from the widget text.
		if (!save) {
			pref.setText(settings.getStringValue("framework", 262147));
		}
		String value = pref.getText();
		pref.setSummary(value);
		if (save) {
			// The registration controller is told only on save, after the new address is already
			// in the store.
			settings.setString("framework", 262147, value);
			((BaseComApplication)this.getApplicationContext()).getRegistrationController().onPcscfAddressChanged(this);
		}
	}

	// The public user id is rebuilt from the nickname and the SIP domain.
	private void syncSipDomain(SharedPreferences sharedPreferences, boolean save) {
		// On save, the domain is written and the combined URI is stored in framework.core 327681,
		// the same entry syncPublicUid reads.
		EditTextPreference pref = (EditTextPreference)findPreferenceByKey("pref_sip_domain");
		String value;
		if (save) {
			value = pref.getText();
			ImsSettingsHandler sh = settings;
			sh.setString(ImsConstants.LABEL, PrefKeys.SIP_DOMAIN, value);
			String nick = sh.getStringValue(ImsConstants.LABEL, PrefKeys.NICKNAME);
			// The nickname is read back from the store, so a domain edit keeps the last saved
			// nickname.
			SipUri uri = new SipUri(1, nick, value, -1);
			sh.setString("framework.core", 327681, uri.toString());
			// save=false only reloads the public uid widget and summary from the new URI. It does
			// not store pref_manual_puid or notify the registration controller.
			syncPublicUid(sharedPreferences, false);
		} else {
			ImsSettingsHandler sh = settings;
			value = sh.getStringValue(ImsConstants.LABEL, PrefKeys.SIP_DOMAIN);
			pref.setText(value);
		}
		pref.setSummary(value);
	}

	private void syncNickname(SharedPreferences sharedPreferences, boolean save) {
		// Mirror of syncSipDomain: here the nickname is the new value, and the domain comes from
		// the store.
		EditTextPreference pref = (EditTextPreference)findPreferenceByKey("pref_nickname");
		String value;
		if (save) {
			value = pref.getText();
			ImsSettingsHandler sh = settings;
			sh.setString(ImsConstants.LABEL, PrefKeys.NICKNAME, value);
			String domain = sh.getStringValue(ImsConstants.LABEL, PrefKeys.SIP_DOMAIN);
			SipUri uri = new SipUri(1, value, domain, -1);
			sh.setString("framework.core", 327681, uri.toString());
			syncPublicUid(sharedPreferences, false);
		} else {
			ImsSettingsHandler sh = settings;
			value = sh.getStringValue(ImsConstants.LABEL, PrefKeys.NICKNAME);
			pref.setText(value);
		}
		pref.setSummary(value);
	}

	private void syncHomeDomain(SharedPreferences sharedPreferences, boolean save) {
		EditTextPreference pref = (EditTextPreference)findPreferenceByKey("pref_home_domain");
		// Starts as null so that a load whose parse fails leaves the widget text unchanged and
		// sets a null summary.
		String value = null;
		if (save) {
			value = pref.getText();
			// The text is kept both under pref_manual_home in SharedPreferences and in the store,
			// as "framework" 327681.
			storePref("pref_manual_home", value);
			settings.setString("framework", 327681, value);
		} else {
			try {
				// The stored value is parsed by getRange, which can throw HeaderParseException.
				// Only then is the text copied into the widget.
				value = settings.getRange("framework", 327681).toString();
				pref.setText(value);
			} catch (HeaderParseException e) {
				Logger.e(Com9903Activity.class.getSimpleName(),
						"failed to load home domain", e);
			}
		}
		pref.setSummary(value);
	}

	private void syncPublicUid(SharedPreferences sharedPreferences, boolean save) {
		// Uses the same id as the home domain, but in the framework.core namespace. Nickname and
		// SIP domain saves overwrite this entry.
		EditTextPreference pref = (EditTextPreference)findPreferenceByKey("pref_public_uid");
		String value = null;
		if (save) {
			value = pref.getText();
			storePref("pref_manual_puid", value);
			settings.setString("framework.core", 327681, value);
			((BaseComApplication)this.getApplicationContext()).getRegistrationController().onPublicUserIdChanged(this);
		} else {
			try {
				value = settings.getRange("framework.core", 327681).toString();
				pref.setText(value);
			} catch (HeaderParseException e) {
				Logger.e(Com9903Activity.class.getSimpleName(),
						"failed to load public uid", e);
			}
		}
		pref.setSummary(value);
	}

	private void syncPrivateUid(SharedPreferences sharedPreferences, boolean save) {
		EditTextPreference pref = (EditTextPreference)findPreferenceByKey("pref_private_uid");
		String value;
		if (save) {
			value = pref.getText();
			// A plain string entry with no parsing, so unlike the uid and domain fields a load
			// cannot fail here.
			storePref("pref_manual_prid", value);
			settings.setString("framework", 196615, value);
		} else {
			value = settings.getStringValue("framework", 196615);
			pref.setText(value);
		}
		pref.setSummary(value);
	}

	private void syncPcscfPort(SharedPreferences sharedPreferences, boolean save) {
		EditTextPreference pref = (EditTextPreference)findPreferenceByKey("pref_pcscf_port");
		if (!save) {
			// Loading puts the stored int into the widget as text, so both paths parse the same
			// text below.
			pref.setText(Integer.toString(settings.getIntValue("framework", 65555)));
		}
		String value = pref.getText();
		int port;
		try {
			// A null, empty or non-numeric text throws NumberFormatException. The stored port is
			// then used, and the widget text is rewritten.
			port = Integer.valueOf(value);
		} catch (NumberFormatException e) {
			port = settings.getIntValue("framework", 65555);
			String portStr = Integer.toString(port);
			pref.setText(portStr);
		}
		pref.setSummary(
			MessageFormat.format(getString(ResourceIds.StringIds.getPcscfFormat()), port, port + 1));
		if (save) {
			// After bad input, port holds the stored value, so this write leaves the store as it
			// was.
			settings.setInt("framework", 65555, port);
		}
	}

	/**
	 * Loads or saves one boolean entry and returns the value it synced. A key with no preference
	 * in the layout throws IllegalArgumentException, while syncIntPref just returns.
	 */
	protected boolean syncCheckBoxPref(final String key, final String ns, final int id, final boolean save) {
		boolean d = false;
		CheckBoxPreference pref = (CheckBoxPreference)findPreferenceByKey(key);
		if (pref == null) {
			throw new IllegalArgumentException();
		}
		if (save) {
			boolean checked = pref.isChecked();
			settings.setBoolean(ns, id, checked);
			d = checked;
		} else {
			boolean value = settings.getBoolean(ns, id);
			pref.setChecked(value);
			d = value;
		}
		return d;
	}

	protected void syncIntPref(String key, String ns, int id, boolean save) {
		// Unlike the checkbox sync, a key missing from the layout is silently skipped.
		EditTextPreference pref = (EditTextPreference)findPreferenceByKey(key);
		if (pref == null) {
			return;
		}
		if (!save) {
			pref.setText(Integer.toString(settings.getIntValue(ns, id)));
		}
		// The default shown in the summary comes from getInt, while the current value comes from
		// getIntValue.
		int def = settings.getInt(ns, id);
		String value = pref.getText();
		int v;
		try {
			v = Integer.valueOf(value);
		} catch (NumberFormatException e) {
			// On bad text, the stored value is put back. On save it is rewritten unchanged.
			v = settings.getIntValue(ns, id);
			value = Integer.toString(v);
			pref.setText(value);
		}
		// For example, if getInt returns 30 and the text is "30", the summary is "30 (default)".
		String show = (v == def) ? (value+" (default)") : value;
		pref.setSummary(show);

		if (save) {
			settings.setInt(ns, id, v);
		}
	}

	/**
	 * Sends each known key to its sync method, or pairs it with the namespace and id of its
	 * setting. Any other key does nothing.
	 */
	protected void syncPref(SharedPreferences sharedPreferences, String key, boolean save) {
		if ("pref_pcscf_addr".equals(key)) {
			syncPcscfAddr(sharedPreferences, save);
		} else if ("pref_pcscf_port".equals(key)) {
			syncPcscfPort(sharedPreferences, save);
		} else if ("pref_public_uid".equals(key)) {
			syncPublicUid(sharedPreferences, save);
		} else if ("pref_private_uid".equals(key)) {
			syncPrivateUid(sharedPreferences, save);
		} else if ("pref_home_domain".equals(key)) {
			syncHomeDomain(sharedPreferences, save);
		} else if ("pref_nickname".equals(key)) {
			syncNickname(sharedPreferences, save);
		} else if ("pref_sip_domain".equals(key)) {
			syncSipDomain(sharedPreferences, save);
		} else if ("pref_clear_reg".equals(key)) {
			syncCheckBoxPref(key, "framework.core", 131073, save);
		} else if ("pref_sip_outbound".equals(key)) {
			syncCheckBoxPref(key, "framework", 131084, save);
		} else if ("pref_force_outbound".equals(key)) {
			syncCheckBoxPref(key, "framework", 131085, save);
		} else if ("pref_delay_retrans_200invite".equals(key)) {
			syncCheckBoxPref(key, "framework", 131095, save);
		} else if ("pref_tcp_connect_timeout".equals(key)) {
			syncIntPref(key, "framework", 65563, save);
		}
	}


	protected void syncAllPrefs() {
		// Each of the twelve keys handled by syncPref is loaded with save=false.
		SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(this);
		syncPref(ps, "pref_pcscf_addr", false);
		syncPref(ps, "pref_pcscf_port", false);
		syncPref(ps, "pref_public_uid", false);
		syncPref(ps, "pref_private_uid", false);
		syncPref(ps, "pref_home_domain", false);
		syncPref(ps, "pref_nickname", false);
		syncPref(ps, "pref_sip_domain", false);
		syncPref(ps, "pref_clear_reg", false);
		syncPref(ps, "pref_sip_outbound", false);
		syncPref(ps, "pref_force_outbound", false);
		syncPref(ps, "pref_delay_retrans_200invite", false);
		syncPref(ps, "pref_tcp_connect_timeout", false);
	}

	/**
	 * commit writes synchronously. While the listener is registered, the write also raises a
	 * callback for this pref_manual_* key, which syncPref ignores.
	 */
	private void storePref(String key, String value) {
		Logger.d(Com9903Activity.class.getSimpleName(),
				"storePref. key=["+key+"], value=["+value+"]");
		Context context = this;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(key, value);
		editor.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(Com9903Activity.class.getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);
		// Only the layout is set here; the values are loaded in onResume, when the settings
		// handler exists.
		setPreferenceFragment(ResourceIds.LayoutResources.getAdminLayout());
	}

	@Override
	public void onPause() {
		Logger.d(Com9903Activity.class.getSimpleName(), "onPause");
		super.onPause();
		// Unregistering first keeps edits made while paused from reaching the store through a
		// handler that is about to be replaced.
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
		AccountResolver.release(this);
	}

	@Override
	public void onResume() {
		Logger.d(Com9903Activity.class.getSimpleName(), "onResume");
		super.onResume();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		settings = new ImsSettingsHandler(this);
		// Loading calls setText on the widgets. Registering the listener only afterwards keeps
		// those loads from being handled as user edits.
		syncAllPrefs();
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}

}
