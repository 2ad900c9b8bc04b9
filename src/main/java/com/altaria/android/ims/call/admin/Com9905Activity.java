/*
 * Admin screen for TLS and SRTP call security settings kept in an ImsSettingsHandler store. The
 * SRTP checkbox acts as the master switch: its state enables or disables the certificate, cipher
 * suite and crypt type preferences. The certificate check in turn enables its CN option. Crypt
 * type values pass through SrtpCryptType to get a stored key and a display name. Several saves are
 * also pushed to CallControl. Lifecycle follows the sibling screens: a new handler and a full load
 * on resume, then the listener, which is removed on pause.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.notification.ResourceRegistry;
import app.sound.CallControl;
import app.util.Logger;
import app.util.SecureSettingsUtils;
import app.voip.bridge.ImsSettingsHandler;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.util.SecureListPreference;

import account.AccountResolver;

public class Com9905Activity extends BasePreferenceActivity {
	private SharedPreferences preferences;
	private PreferenceChangeListener listener = new PreferenceChangeListener();
	/**
	 * Created anew in each onResume and used by every sync method.
	 */
	private ImsSettingsHandler settings;

	private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Logger.d(Com9905Activity.class.getSimpleName(),
					"onSharedPreferenceChanged; key=["+key+"]");
			if (key == null) {
				return;
			}
			syncPrefByKey(sharedPreferences, key, true);
		}
	}

	private void syncCryptType(SharedPreferences sharedPreferences, boolean save) {
		SecureListPreference pref = (SecureListPreference)findPreferenceByKey("pref_call_crypt_type");
		SrtpCryptType st;
		if (save) {
			// Saves from the chosen entry label, not its value. fromString ignores case, so
			// "AES_CM_128_HMAC_SHA1_80" gives aes_cm_128_hmac_sha1_80, and the key
			// aes_cm_128_hmac_sha1_80 is stored and pushed to CallControl.
			String v = pref.getEntry().toString();
			st = SrtpCryptType.fromString(v);
			settings.setString("spitz.call",
					196611, SrtpCryptType.toKey(st));
			CallControl.syncStringConfig(
					196611, SrtpCryptType.toKey(st));
		} else {
			// The stored key is parsed back the same way. A string that matches neither suite
			// loads as unknown, and unknown's own key is written into the list.
			String v = settings.getStringValue("spitz.call", 196611);
			st = SrtpCryptType.fromString(v);
			pref.setEncryptedValue(SrtpCryptType.toKey(st));
		}
		pref.setSummary(SrtpCryptType.toDisplayName(st));
	}

	private void syncPrefByKey(SharedPreferences sharedPreferences, String key, boolean save) {
		if ("pref_tls_srtp".equals(key)) {
			syncSrtp(sharedPreferences, save);
		} else if ("pref_tls_confirm_server_cert".equals(key)) {
			syncConfirmServerCert(sharedPreferences, save);
		} else if ("pref_tls_confirm_server_cert_cn".equals(key)) {
			syncConfirmServerCertCn(sharedPreferences, save);
		} else if ("pref_tls_cipher_suite".equals(key)) {
			// The resource id of the default cipher suite is passed on, so a "custom" choice can
			// store its value.
			int def = ResourceRegistry.stringIdsHolder.getCipherSuiteDefault();
			syncCipherSuite(sharedPreferences, save, def);
		} else if ("pref_call_crypt_type".equals(key)) {
			syncCryptType(sharedPreferences, save);
		}
	}

	private void syncAllPrefs() {
		SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(this);
		syncPrefByKey(ps, "pref_tls_srtp", false);
		syncPrefByKey(ps, "pref_tls_confirm_server_cert", false);
		syncPrefByKey(ps, "pref_tls_confirm_server_cert_cn", false);
		syncPrefByKey(ps, "pref_tls_cipher_suite", false);
		syncPrefByKey(ps, "pref_call_crypt_type", false);
	}

	private void syncConfirmServerCert(SharedPreferences sharedPreferences, boolean save) {
		CheckBoxPreference pref = (CheckBoxPreference)findPreferenceByKey("pref_tls_confirm_server_cert");
		boolean checked = false;
		if (save) {
			checked = pref.isChecked();
			settings.setBoolean("framework", 131093, checked);
		} else {
			checked = settings.getBoolean("framework", 131093);
			pref.setChecked(checked);
		}
		// The CN check is usable only while certificate checking is on. This depends on the
		// checkbox alone, not on the SRTP switch.
		setPrefEnabled("pref_tls_confirm_server_cert_cn", checked);
	}

	private void syncConfirmServerCertCn(SharedPreferences sharedPreferences, boolean save) {
		CheckBoxPreference pref = (CheckBoxPreference)findPreferenceByKey("pref_tls_confirm_server_cert_cn");
		if (save) {
			boolean checked = pref.isChecked();
			settings.setBoolean("framework", 131094, checked);
		} else {
			boolean checked = settings.getBoolean("framework", 131094);
			pref.setChecked(checked);
		}
	}

	// An empty stored value means the default cipher suite is used.
	private void syncCipherSuite(SharedPreferences sharedPreferences, boolean save, int strId) {
		// The list holds only "default" or "custom", while the store holds "" or the custom suite
		// string.
		SecureListPreference pref = (SecureListPreference)findPreferenceByKey("pref_tls_cipher_suite");
		String value;
		if (save) {
			String v = pref.getDecryptedValue();
			// Only the entry "custom" stores a value: the plain value of the default cipher
			// suite resource. Any other choice stores "".
			if ("custom".equals(v)) {
				v = SecureSettingsUtils.decrypt(getString(strId));
				value = v;
			} else {
				value = "";
			}
			settings.setString("framework", 196620, value);
		} else {
			String s = settings.getStringValue("framework", 196620);
			value = s;
			// Any non-empty stored string shows as "custom", even one that differs from the
			// current resource value.
			String v = ("".equals(value)) ? "default" : "custom";
			pref.setEncryptedValue(v);
		}
		// The summary shows the stored suite string itself for custom, or "Default" when the value
		// is empty.
		String show = ("".equals(value)) ? "Default" : value;
		pref.setSummary(show);
	}

	private void syncSrtp(SharedPreferences sharedPreferences, boolean save) {
		// Saving writes one flag to four store entries in two namespaces and pushes two of them to
		// CallControl.
		CheckBoxPreference pref = (CheckBoxPreference)findPreferenceByKey("pref_tls_srtp");
		boolean checked;
		if (save) {
			checked = pref.isChecked();
			settings.setBoolean("framework", 131089, checked);
			settings.setBoolean("framework", 131090, checked);
			settings.setBoolean("spitz.call", 131090, checked);
			settings.setBoolean("spitz.call", 131091, checked);
			CallControl.syncBoolConfig(131090, checked);
			CallControl.syncBoolConfig(131091, checked);
		} else {
			String cs = getString(ResourceIds.StringIds.getTlsSrtpDefault());
			// Unlike the other fields, loading reads the widget's own SharedPreferences entry
			// rather than the store. The resource default goes through Boolean.valueOf, so only
			// "true" in any case gives true.
			checked = sharedPreferences.getBoolean("pref_tls_srtp", Boolean.valueOf(cs));
			pref.setChecked(checked);
		}
		setPrefEnabled("pref_tls_confirm_server_cert", checked);
		setPrefEnabled("pref_tls_cipher_suite", checked);
		setPrefEnabled("pref_call_crypt_type", checked);
		boolean cn = false;
		// With SRTP off, the CN option stays disabled whatever the stored certificate flag is.
		// With it on, the option follows that flag.
		if (checked) {
			cn = settings.getBoolean("framework", 131093);
		}
		setPrefEnabled("pref_tls_confirm_server_cert_cn", cn);
	}

	/**
	 * A key not present in the layout is ignored, not treated as an error.
	 */
	private void setPrefEnabled(String key, boolean enabled) {
		Preference pref = findPreferenceByKey(key);
		if (pref != null) {
			pref.setEnabled(enabled);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(Com9905Activity.class.getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);
		setPreferenceFragment(ResourceIds.LayoutResources.getAdminLayoutThree());
	}

	@Override
	public void onPause() {
		Logger.d(Com9905Activity.class.getSimpleName(), "onPause");
		super.onPause();
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
		AccountResolver.release(this);
	}

	@Override
	public void onResume() {
		Logger.d(Com9905Activity.class.getSimpleName(), "onResume");
		super.onResume();
		// Fetched on each resume; onPause unregisters the listener from this instance.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		settings = new ImsSettingsHandler(this);
		// All five keys are loaded before the listener exists, so setting the widgets here is not
		// saved back.
		syncAllPrefs();
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}

	static enum TlsCipherSuite {

		tls_rsa_with_aes_128_cbc_sha,
		tls_rsa_with_aes_256_cbc_sha,
		unknown,
	}

	/**
	 * Maps between three forms: the label in the list, the lowercase key in the store, and the
	 * summary text. fromString accepts the keys produced by toKey, since it ignores case, so
	 * stored keys load back to the same constant.
	 */
	static enum SrtpCryptType {
		aes_cm_128_hmac_sha1_32,
		aes_cm_128_hmac_sha1_80,
		unknown,
		;
		public static SrtpCryptType fromString(String s) {
			if ("AES_CM_128_HMAC_SHA1_32".equalsIgnoreCase(s)) {
				return SrtpCryptType.aes_cm_128_hmac_sha1_32;
			} else if ("AES_CM_128_HMAC_SHA1_80".equalsIgnoreCase(s)) {
				return SrtpCryptType.aes_cm_128_hmac_sha1_80;
			} else {
				return SrtpCryptType.unknown;
			}
		}
		public static String toDisplayName(SrtpCryptType cryptType) {
			switch (cryptType) {
			case aes_cm_128_hmac_sha1_32:
				return "AES_CM_128_HMAC_SHA1_32";
			case aes_cm_128_hmac_sha1_80:
				return "AES_CM_128_HMAC_SHA1_80";
			case unknown:
				return "uknown";
			}
			return "uknown";
		}
		public static String toKey(SrtpCryptType cryptType) {
			switch (cryptType) {
			case aes_cm_128_hmac_sha1_32:
				return "aes_cm_128_hmac_sha1_32";
			case aes_cm_128_hmac_sha1_80:
				return "aes_cm_128_hmac_sha1_80";
			case unknown:
				return "uknown";
			}
			return "uknown";
		}
	}

}
