/*
 * Extends the shared debug settings screen with two stored switches, a log timeout and a
 * crash-report mail action. Loading and saving both go through applyPrefChange. The base class
 * handles its keys first, then this override handles auto boot, Wi-Fi lock and the log timeout:
 * empty false loads from the store into the preference, and true saves the preference back. The
 * key getters tell the base class which preference keys this screen uses. A send item in the
 * options menu zips the crash folder and hands it to a mail app.
 */
package com.altaria.android.ims.call.admin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.FileProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.altaria.android.ims.call.ResourceIds;

import app.voip.bridge.ImsSettingsHandler;

import app.util.ZipUtils;
import app.util.AppUtils;
import app.util.FileUtils;
import app.util.Logger;

import app.device.DeviceEnvironment;

import account.AccountResolver;

import ims.ui.PrefKeys;

import java.io.File;
import java.io.IOException;

public class Com9914Activity extends BaseDebugAppSettingsActivity {
	@Override
	protected String getTagName() {
		return "Com9914Activity";
	}

	@Override
	protected void loadAllPrefs() {
		// The base load runs first. This override adds only Wi-Fi lock and the log timeout, so
		// auto boot is not loaded here.
		super.loadAllPrefs();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		applyPrefChange(prefs, "pref_wifi_lock", false);
		applyPrefChange(prefs, "pref_log_enable_timeout", false);
	}

	@Override
	protected void applyPrefChange(SharedPreferences prefs, String key, boolean empty) {
		// Calling super first lets the base class act on its own keys. Keys that match none of the
		// three branches below pass through unchanged.
		super.applyPrefChange(prefs, key, empty);
		if ("pref_auto_boot".equals(key)) {
			refreshAutoBoot(empty);
		} else if ("pref_wifi_lock".equals(key)) {
			refreshWifiLock(empty);
		} else if ("pref_log_enable_timeout".equals(key)) {
			String str = "pref_log_enable_timeout";
			refreshIntPref(str, PrefKeys.LOG_ENABLE_TIMEOUT, empty);
		}
	}

	/**
	 * Loads the checkbox from the framework.core group when empty is false, and writes the
	 * checkbox state back when it is true. Nothing happens if the preference isn't on the screen.
	 */
	private void refreshWifiLock(boolean empty) {
		TwoStatePreference wifiPref = (CheckBoxPreference) findPreferenceByKey("pref_wifi_lock");
		if (wifiPref != null) {
			if (!empty) {
				boolean bval = getSettings().getBoolean("framework.core", 131078);
				wifiPref.setChecked(bval);
				Logger.info("Com9914Activity", "refreshWifiLock: load bval=[" + bval + "]");
			}
			boolean bval2 = wifiPref.isChecked();
			if (empty) {
				getSettings().setBoolean("framework.core", 131078, bval2);
				Logger.info("Com9914Activity", "refreshWifiLock: saved bval=[" + bval2 + "]");
			}
		}
	}

	@Override
	protected String getLogLevelKey() {
		return "pref_log_level";
	}

	@Override
	protected String getCrashMaxFilesKey() {
		return "pref_crash_max_files";
	}

	@Override
	protected String getLogcatMaxFilesKey() {
		return "pref_logcat_max_files";
	}

	@Override
	protected String getLogcatMaxSizeKey() {
		return "pref_logcat_max_size";
	}

	@Override
	protected String getLogcatFilterLevelKey() {
		return "pref_logcat_filter_level";
	}

	@Override
	protected String getLogcatFilterTagsKey() {
		return "pref_logcat_filter_tags";
	}

	@Override
	protected String getMailAddrKey() {
		return "pref_mail_addr";
	}

	@Override
	protected String getMailPasswordKey() {
		return "pref_mail_password";
	}

	@Override
	protected String getFirebaseEnabledKey() {
		return "pref_firebase_enabled";
	}

	@Override
	protected String getServiceRecoveryIntervalKey() {
		return "pref_service_recovery_interval";
	}

	@Override
	protected int getServiceRecoveryDefault() {
		return ResourceIds.LayoutResources.debugAppSettings();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 2 is the id onOptionsItemSelected matches to send the crash report.
		MenuItem item = menu.add(0, 2, 0, ResourceIds.StringIds.sendMenu());
		item.setIcon(android.R.drawable.ic_menu_send);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == 2) {
			sendCrashReport();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause of this screen, after the base pause handling.
		AccountResolver.update(this);
	}

	/**
	 * Same load-or-save pattern as refreshWifiLock, under a different setting id.
	 */
	private void refreshAutoBoot(boolean empty) {
		TwoStatePreference bootPref = (CheckBoxPreference) findPreferenceByKey("pref_auto_boot");
		if (bootPref != null) {
			if (!empty) {
				boolean bval = getSettings().getBoolean("framework.core", 131076);
				bootPref.setChecked(bval);
				Logger.info("Com9914Activity", "refreshAutoBoot: load bval=[" + bval + "]");
			}
			boolean bval2 = bootPref.isChecked();
			if (empty) {
				getSettings().setBoolean("framework.core", 131076, bval2);
				Logger.info("Com9914Activity", "refreshAutoBoot: saved bval=[" + bval2 + "]");
			}
		}
	}

	// Zips the crash report folder and hands it to a mail app
	private void sendCrashReport() {
		ImsSettingsHandler store = new ImsSettingsHandler(this);
		String t2 = store.getStringResource(ResourceIds.StringIds.crashDir());
		File gzDir = FileUtils.getStorageDir(this, t2);
		String t3 = store.getStringResource(ResourceIds.StringIds.crashZip());
		File zipFile2 = FileUtils.getStorageDir(this, t3);
		// A missing or empty crash folder makes the menu action a silent no-op, and no zip is
		// written.
		if (!FileUtils.isNonEmptyDirectory(gzDir)) {
			return;
		}
		try {
			ZipUtils.zipFolder(gzDir, zipFile2);
			// The recipient comes from the mail-address field on this screen. It is null when that
			// preference isn't present.
			String dest = getPrefText("pref_mail_addr");
			String subject = store.getStringResource(ResourceIds.StringIds.crashMailSubject());
			String body = store.getStringResource(ResourceIds.StringIds.crashMailBody());
			Intent intent = new Intent("android.intent.action.SEND");
			intent.putExtra("android.intent.extra.EMAIL", new String[] { dest });
			intent.putExtra("android.intent.extra.SUBJECT", subject);
			intent.putExtra("android.intent.extra.TEXT", body);
			intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(zipFile2));
			Context context = this;
			String authority = DeviceEnvironment.FILE_PROVIDER_AUTHORITY;
			// The FileProvider URI replaces the file URI put under the same STREAM extra just
			// above, so the mail app receives the content URI.
			Uri attachUri = FileProvider.getUriForFile(context, authority, zipFile2);
			intent.putExtra("android.intent.extra.STREAM", attachUri);
			intent.setType("application/zip");
			AppUtils.startActivitySafely(this, intent);
		} catch (IOException e) {
			Logger.warn("Com9914Activity", "failed to send crash report", e);
		}
	}

	/**
	 * Returns the field's text, or null when no preference with that key is on the screen.
	 */
	private String getPrefText(String key) {
		EditTextPreference editTextPref = (EditTextPreference) findPreferenceByKey(key);
		if (editTextPref != null) {
			String strval = editTextPref.getText();
			return strval;
		}
		return null;
	}
}
