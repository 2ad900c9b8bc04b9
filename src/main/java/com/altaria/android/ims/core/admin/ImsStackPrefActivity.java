/*
 * Shows the SIP stack settings screen and keeps its preferences in step with the
 * ImsSettingsHandler store, using the same load-then-listen cycle as the network screen. onResume
 * loads every value with syncAll before it registers the change listener, and onPause unregisters
 * it. Each later edit goes through syncPreference with save set, which writes the new value to the
 * store and redraws its summary, and the listener then sets result 1001. Integer fields go through
 * syncEditText, the two list fields through syncPingMode and syncSipTimer, and flags through
 * syncCheckBox. The outbound check box also enables or disables seven dependent preferences.
 */
package com.altaria.android.ims.core.admin;

import com.altaria.android.ims.call.BasePreferenceActivity;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.voip.bridge.ImsSettingsHandler;
import app.voip.bridge.IntentActions;
import checks.SettingsChecker;
import app.notification.ResourceRegistry;
import app.util.Logger;

public class ImsStackPrefActivity extends BasePreferenceActivity implements IntentActions {

	/**
	 * Default shared preferences that back the widgets; it is assigned in onResume, which must run
	 * before onPause uses it.
	 */
	private SharedPreferences prefs;
	/**
	 * Store that values are read from and written to by domain string and integer id; a new handle
	 * is made on each resume.
	 */
	private ImsSettingsHandler prefStore;
	
	private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		
			Logger.info("ImsStackPrefActivity", "onSharedPreferenceChanged; key=[" + key + "]");
			
			// A null key names no preference, so nothing is synced and the result code stays
			// unchanged.
			if (key == null) return;
			
			syncPreference(key, true);
			// The launching list screen checks for 1001 to tell that a stack setting changed.
			setResult(1001);

		}
	}
		
	/**
	 * Final, so the object registered in onResume is always the one unregistered in onPause.
	 */
	private final PrefChangeListener listener = new PrefChangeListener();
		
	/**
	 * Loads a boolean setting into a check box, or stores the check box state when save is true.
	 * 
	 * @return checked state, false if the preference is missing
	 */
	private boolean syncCheckBox(String prefKey, String domain, int id, boolean save) {
			
		CheckBoxPreference pref = (CheckBoxPreference)findPreferenceByKey(prefKey);
		
		// Remains false when the check box is absent, which also disables the outbound dependents
		// when pref_sip_outbound is missing.
		boolean checked = false;
		
		if (pref != null) {
			
			//sync		
			if (save == false)
				pref.setChecked(prefStore.getBoolean(domain, id));
				
			checked = pref.isChecked();
			
			if (save)
				prefStore.setBoolean(domain, id, checked);
				
		}
		
		return checked;
		
	}

	/**
	 * Loads an integer setting into a text preference, or stores the entered number when save is true.
	 */
	private void syncEditText(String prefKey, String domain, int id, boolean save) {
			
		EditTextPreference pref = (EditTextPreference)findPreferenceByKey(prefKey);
		int defaultValue = 0;
		
		if (pref != null) {
			
			//sync		
			if (save == false)
				pref.setText(Integer.toString(prefStore.getIntValue(domain, id)));
				
			//summary
			defaultValue = prefStore.getInt(domain, id);
			String text = pref.getText();
			int value;
			try {
				// Empty or non-numeric text makes Integer.valueOf throw, and the return then
				// leaves both the summary and the stored value untouched. For example, "12a" keeps
				// whatever summary was shown before.
				value = Integer.valueOf(text);
			} catch (NumberFormatException e) {
				return;
			}
			// With a stored default of 30, text "30" gives the summary "30 (default)" and text
			// "45" gives "45".
			String s = text + ((value == defaultValue) ? " (default)" : "");
			pref.setSummary(s);
			
			if (save)
				prefStore.setInt(domain, id, value);
				
		}
		
	}

	/**
	 * Loads the ping mode into its list preference, or stores the selected one when save is true.
	 * 
	 * @return ping mode, null if the preference is missing
	 */
	private String syncPingMode(boolean save) {
		
		ListPreference pref = (ListPreference)findPreferenceByKey("pref_ping_mode");
		String value = null;
		if (pref != null) {
			
			// On load the widget takes the store's getStringValue result first, so the summary and
			// return value reflect the stored setting rather than the old widget state.
			if (save == false)
				pref.setValue(prefStore.getStringValue("framework", 196619));
				
			String defValue = prefStore.getString("framework", 196619);
			value = pref.getValue();
			// The summary is the selected entry's label, with " (default)" added when
			// SettingsChecker.matches accepts the value against the store's getString result.
			String s = pref.getEntry().toString() + (SettingsChecker.matches(value, defValue, false) ? " (default)" : "");
			pref.setSummary(s);
			
			if (save)
				prefStore.setString("framework", 196619, value);
				
		}
		
		return value;
	}

	/**
	 * Dispatches on the preference key, and a key with no branch does nothing, so a new preference
	 * needs a branch here and a matching call in syncAll.
	 */
	private void syncPreference(String key, boolean save) {
			
		if ("pref_tcp_threshold".equals(key)) {
			
			syncEditText("pref_tcp_threshold", "framework", 65549, save);
			
		} else if ("pref_sip_timer".equals(key)) {
			
			syncSipTimer(save);
			
		} else if ("pref_sip_2xx_retransmission_timeout".equals(key)) {
			
			syncEditText("pref_sip_2xx_retransmission_timeout", "framework", 65565, save);
			
		} else if ("pref_sip_outbound".equals(key)) {
			
			// The checked state returned here is used straight away, so the seven dependents are
			// switched on load as well as on every toggle.
			boolean checked = syncCheckBox("pref_sip_outbound", "framework", 131084, save);
			
			// outbound options are only editable while outbound is on
			setPreferenceEnabled("pref_force_outbound", checked);
			setPreferenceEnabled("pref_no_outbound_tags", checked);
			setPreferenceEnabled("pref_quick_flow", checked);
			setPreferenceEnabled("pref_quick_flow_recovery_timer", checked);
			setPreferenceEnabled("pref_ping_mode", checked);
			setPreferenceEnabled("pref_flow_recover_base", checked);
			setPreferenceEnabled("pref_flow_recover_max", checked);
			
		} else if ("pref_force_outbound".equals(key)) {
			
			syncCheckBox("pref_force_outbound", "framework", 131085, save);
			
		} else if ("pref_no_outbound_tags".equals(key)) {
			
			syncCheckBox("pref_no_outbound_tags", "framework", 131086, save);
			
		} else if ("pref_quick_flow".equals(key)) {
			
			syncCheckBox("pref_quick_flow", "framework", 131087, save);
			
		} else if ("pref_quick_flow_recovery_timer".equals(key)) {
			
			syncEditText("pref_quick_flow_recovery_timer", "framework", 65564, save);
			
		} else if ("pref_ping_mode".equals(key)) {
			
			syncPingMode(save);
			
		} else if ("pref_ping_interval".equals(key)) {
			
			syncEditText("pref_ping_interval", "framework", 65558, save);
			
		} else if ("pref_pong_expires".equals(key)) {
			
			syncEditText("pref_pong_expires", "framework", 65559, save);
			
		} else if ("pref_flow_recover_base".equals(key)) {
			
			syncEditText("pref_flow_recover_base", "framework", 65560, save);
			
		} else if ("pref_flow_recover_max".equals(key)) {
			
			syncEditText("pref_flow_recover_max", "framework", 65561, save);
			
		} else if ("pref_use_udp_only".equals(key)) {
			
			// not synced
			
		} else if ("pref_use_udp_3g".equals(key)) {
			
			syncCheckBox("pref_use_udp_3g", "framework", 131088, save);
			
		} else if ("pref_random_usrinfo".equals(key)) {
			
			syncCheckBox("pref_random_usrinfo", "framework", 131091, save);
			
		} else if ("pref_global_location".equals(key)) {
			
			syncCheckBox("pref_global_location", "framework", 131092, save);
			
		}

	}
		
	/**
	 * Loads the SIP timer into its list preference, or stores the selected one when save is true.
	 * 
	 * @return sip timer, null if the preference is missing
	 */
	private String syncSipTimer(boolean save) {
		
		ListPreference pref = (ListPreference)findPreferenceByKey("pref_sip_timer");
		String value = null;
		if (pref != null) {
			
			if (save == false)
				pref.setValue(prefStore.getStringValue("beagle", 1245190));
				
			String defValue = prefStore.getString("beagle", 1245190);
			value = pref.getValue();
			// Uses the same summary rule as syncPingMode, against the default for the same domain
			// and id that the save below writes.
			String s = pref.getEntry().toString() + (SettingsChecker.matches(value, defValue, false) ? " (default)" : "");
			pref.setSummary(s);
			
			if (save)
				prefStore.setString("beagle", 1245190, value);
				
		}
		
		return value;
	}

	/**
	 * Loads each key with save false. pref_sip_outbound only changes the enabled state of its
	 * dependents, so their own later loads do not undo that state.
	 */
	private void syncAll() {
		
		syncPreference("pref_tcp_threshold", false);
		syncPreference("pref_sip_timer", false);
		syncPreference("pref_sip_2xx_retransmission_timeout", false);
		syncPreference("pref_sip_outbound", false);
		syncPreference("pref_force_outbound", false);
		syncPreference("pref_no_outbound_tags", false);
		syncPreference("pref_quick_flow", false);
		syncPreference("pref_quick_flow_recovery_timer", false);
		syncPreference("pref_ping_mode", false);
		syncPreference("pref_ping_interval", false);
		syncPreference("pref_pong_expires", false);
		syncPreference("pref_flow_recover_base", false);
		syncPreference("pref_flow_recover_max", false);
		syncPreference("pref_use_udp_only", false);
		syncPreference("pref_use_udp_3g", false);
		syncPreference("pref_random_usrinfo", false);
		syncPreference("pref_global_location", false);

	}
	
	/**
	 * A key that finds no preference is ignored, so a screen without one of the outbound keys
	 * still loads.
	 */
	private void setPreferenceEnabled(String name, boolean enabled) {
		
		Preference pref = findPreferenceByKey(name);
		
		if (pref != null) {
			
			pref.setEnabled(enabled);
		}
		
	}
	
	/*
	 * OVERRIDE
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	Logger.info("ImsStackPrefActivity", "onCreate");
    	
        super.onCreate(savedInstanceState);
        
        /*
         *Pref load
         */       
        setPreferenceFragment(ResourceRegistry.PrefScreenIds.stackPreferences());

    }
    
    
    @Override
    public void onPause() {
    	
    	Logger.info("ImsStackPrefActivity", "onPause");
    	
    	super.onPause();
    	
    	// Pairs with the registration in onResume; while paused, no edit is synced or reported
    	// through setResult.
    	prefs.unregisterOnSharedPreferenceChangeListener(listener);
    	
    }
    
    @Override
    public void onResume() {
    	
    	Logger.info("ImsStackPrefActivity", "onResume");
    	
    	super.onResume();

    	prefs  = PreferenceManager.getDefaultSharedPreferences(this);
    	prefStore = new ImsSettingsHandler(this);
    	
    	// Loading runs before registration because setting a widget's value writes to the default
    	// shared preferences, which would otherwise fire the listener. That would save each loaded
    	// value back to the store and set result 1001 with no user edit.
    	syncAll();
    	
    	prefs.registerOnSharedPreferenceChangeListener(listener);
    	
    }
    
}
