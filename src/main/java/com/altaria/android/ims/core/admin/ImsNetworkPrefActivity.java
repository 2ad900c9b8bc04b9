/*
 * Shows the network settings screen and keeps each of its six preferences in step with the
 * settings store reached through ImsSettingsHandler. On resume it makes a fresh store handle and
 * loads every stored value into its widget through syncAll. Only after that does it register the
 * change listener, and on pause it unregisters it. Each later edit reaches the listener, which
 * calls syncPreference with save set so the widget's value is written to the store, and sets
 * result 1001 for the screen that launched it. Every sync helper also redraws the summary and adds
 * " (default)" when the value equals what the store's getString or getInt returns.
 */
package com.altaria.android.ims.core.admin;

import com.altaria.android.ims.call.BasePreferenceActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import app.voip.bridge.ImsSettingsHandler;
import app.voip.bridge.IntentActions;
import app.brabevik.AccessModes;
import app.notification.ResourceRegistry;
import app.util.Logger;

public class ImsNetworkPrefActivity extends BasePreferenceActivity implements IntentActions {

	/**
	 * Default shared preferences that back the widgets; it is assigned in onResume, so onPause
	 * depends on onResume having run first.
	 */
	private SharedPreferences prefs;
	/**
	 * Store that values are loaded from and saved to, addressed by a domain string and an integer
	 * id; it is recreated on every resume.
	 */
	private ImsSettingsHandler prefStore;
	
	private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		
			Logger.info("ImsNetworkPrefActivity", "onSharedPreferenceChanged; key=[" + key + "]");
			
			// Without a key there is no preference to look up, so nothing is saved and the result
			// code is left as it was.
			if (key == null) return;
			
			syncPreference(key, true);		// sync
			// ImsPreferenceActivity.handleActivityResult looks for this 1001 code to tell that a
			// setting was changed.
			setResult(1001);	// notify

		}
	}
		
	/**
	 * One instance is kept so that the object registered in onResume is the same one removed in
	 * onPause.
	 */
	private PrefChangeListener listener = new PrefChangeListener();
	
	/**
	 * Loads the access mode into its list preference, or stores the selected one when save is true.
	 * 
	 * @return always -1
	 */
	private int syncAccessMode(boolean save) {
		
		ListPreference pref = (ListPreference)findPreferenceByKey("pref_access_mode");
		
		if (pref != null) {
			
			// On load the widget is first set from the store's getStringValue, so the summary
			// below shows the stored value; on save the widget already holds the user's choice.
			if (save == false)
				pref.setValue(prefStore.getStringValue("beagle", 1245185));
				
			String defValue = prefStore.getString("beagle", 1245185);
			String value = pref.getValue();
			// The summary is the label of the selected entry, with " (default)" added when
			// AccessModes.matches finds the value equal to the store's getString result.
			String s = pref.getEntry().toString() + (AccessModes.matches(value, defValue) ? " (default)" : "");
			
			pref.setSummary(s);
			
			if (save)
				prefStore.setString("beagle", 1245185, value);
				
		}
		
		return -1;
	}
	
	/**
	 * Loads a boolean setting into a check box, or stores the check box state when save is true.
	 * 
	 * @return checked state, false if the preference is missing
	 */
	private boolean syncCheckBox(String prefKey, String domain, int id, boolean save) {
			
		CheckBoxPreference pref = (CheckBoxPreference)findPreferenceByKey(prefKey);
		
		// Stays false when the screen has no such check box, so a caller treats a missing
		// preference as unchecked.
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
			// Integer.valueOf throws NumberFormatException for empty or non-numeric text. Such text
			// is shown as entered and nothing is stored.
			int value;
			try {
				value = Integer.valueOf(text);
			} catch (NumberFormatException e) {
				pref.setSummary(text);
				return;
			}
			// For example, text "42" against a stored default of 42 gives the summary "42
			// (default)", while "43" gives just "43".
			String s = text + ((value == defaultValue) ? " (default)" : "");
			pref.setSummary(s);
			
			if (save)
				prefStore.setInt(domain, id, value);
				
		}
		
	}

	/**
	 * Dispatches on the preference key, and an unknown key matches no branch and does nothing, so
	 * a new preference needs both a branch here and a call in syncAll.
	 */
	private void syncPreference(String key, boolean save) {
			
		if ("pref_access_mode".equals(key)) {
			
			syncAccessMode(save);
			
		} else if ("pref_static_flag".equals(key)) {
			
			// The returned checked state is used at once below, so this branch sets the address
			// field's state on load as well as on save.
			boolean checked = syncCheckBox("pref_static_flag", 
					"beagle", 1179649, save);
					
			boolean en = false;
			CheckBoxPreference pref2 = (CheckBoxPreference)findPreferenceByKey("pref_static_flag");
			EditTextPreference pref3 = (EditTextPreference)findPreferenceByKey("pref_local_addr");
			
			// the local address can only be edited with a static address
			if (checked) {
				en = true;
				pref2.setSummary(getString(ResourceRegistry.StringIds.staticFlagOnSummary()));
			} else {
				en = false;
				pref2.setSummary(getString(ResourceRegistry.StringIds.staticFlagOffSummary()));
			}
			
			// Runs on both load and save, so the local address field follows the flag on resume
			// and after every toggle.
			pref3.setEnabled(en);
			
		} else if ("pref_local_addr".equals(key)) {
			
			syncTextPreference("pref_local_addr", "beagle", 1310721, save);
			
		} else if ("pref_local_sip_port".equals(key)) {
			
			syncEditText("pref_local_sip_port", "framework", 65552, save);
			
		} else if ("pref_pcscf_addr".equals(key)) {
			
			syncTextPreference("pref_pcscf_addr", "framework", 262147, save);
			
		} else if ("pref_pcscf_port".equals(key)) {
			
			syncEditText("pref_pcscf_port", "framework", 65555, save);
			
		}

	}
	
	/**
	 * Loads a string setting into a text preference, or stores the entered text when save is true.
	 */
	private void syncTextPreference(String prefKey, String domain, int id, boolean save) {
			
		EditTextPreference pref = (EditTextPreference)findPreferenceByKey(prefKey);
		String defaultValue;
		
		if (pref != null) {
			
			//sync		
			if (save == false)
				pref.setText(prefStore.getStringValue(domain, id));
				
			//summary
			defaultValue = prefStore.getString(domain, id);
			String text = pref.getText();
			// TextUtils.equals treats two nulls as equal, so an unset text compared with an unset
			// default is still marked " (default)".
			String s = text + (TextUtils.equals(text, defaultValue) ? " (default)" : "");
			pref.setSummary(s);
			
			if (save)
				prefStore.setString(domain, id, text);
				
		}
		
	}
	
	/**
	 * Loads every preference with save false, which reads values from the store into the widgets
	 * without writing anything back.
	 */
	private void syncAll() {
		
		syncPreference("pref_access_mode", false);
		syncPreference("pref_static_flag", false);
		syncPreference("pref_local_addr", false);
		syncPreference("pref_local_sip_port", false);
		syncPreference("pref_pcscf_addr", false);
		syncPreference("pref_pcscf_port", false);

	}

	/*
	 * OVERRIDE
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	Logger.info("ImsNetworkPrefActivity", "onCreate");
    	
        super.onCreate(savedInstanceState);
        
        /*
         *Pref load
         */       
        setPreferenceFragment(ResourceRegistry.PrefScreenIds.networkPreferences());

    }

    @Override
    public void onPause() {
    	
    	Logger.info("ImsNetworkPrefActivity", "onPause");
    	
    	super.onPause();
    	
    	// Pairs with the registration in onResume; while the screen is paused, no change is synced
    	// or reported.
    	prefs.unregisterOnSharedPreferenceChangeListener(listener);
    	
    }

    @Override
    public void onResume() {
    	
    	Logger.info("ImsNetworkPrefActivity", "onResume");
    	
    	super.onResume();
    	
    	prefs  = PreferenceManager.getDefaultSharedPreferences(this);
    	prefStore = new ImsSettingsHandler(this);
    	
    	// Loading runs before the listener is registered because setting a widget's value writes
    	// to the default shared preferences. If the listener were already registered, each load
    	// would fire it, save the value straight back and set result 1001 with no user edit.
    	syncAll();
    	
    	prefs.registerOnSharedPreferenceChangeListener(listener);

    }
    
}
