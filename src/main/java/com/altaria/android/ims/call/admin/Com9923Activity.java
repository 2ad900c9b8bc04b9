/*
 * Shows a text setting, an HTTP request timeout and two flags held by ImsSettingsHandler under
 * PrefKeys.LABEL. onHostReady copies all four from the handler into the screen.
 * onSharedPreferenceChanged copies the text and the two flags back, and only when they differ from
 * what the handler holds. Edits to the timeout have no path back to the handler.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.voip.bridge.ImsSettingsHandler;

import ims.ui.PrefKeys;

/**
 * Loads values in onHostReady. Changes go back to ImsSettingsHandler only while resumed,
 * through this activity's own SharedPreferences listener.
 */
public class Com9923Activity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Created in onCreate, so onHostReady and the listener must run after it.
	 */
	private ImsSettingsHandler settings;
	
	/*
	 * Assign boolean preference to ImsSettingsHandler
	 */
	private void applyBooleanPreference(String key, int defaultnValue, boolean outbound) {
		// The defaultnValue argument serves as the setting id for both getBoolean and setBoolean.
		// On load the box takes the stored state; on save, a write happens only when the box
		// differs from the handler.
		CheckBoxPreference checkBox = (CheckBoxPreference) findPreferenceByKey(key);
		if (checkBox != null) {
			if (!outbound) {
				final boolean storedValue = settings.getBoolean(PrefKeys.LABEL, defaultnValue);
				checkBox.setChecked(storedValue);
			}
			final boolean newValue = checkBox.isChecked();
			if (outbound && newValue != settings.getBoolean(PrefKeys.LABEL, defaultnValue)) {
				settings.setBoolean(PrefKeys.LABEL, defaultnValue, newValue);
			}
		}
	}

	/*
	 * Show the HTTP request timeout from ImsSettingsHandler as a preference
	 */
	private void applyTimeoutPreference() {
        // The key is a literal rather than a resource string, and only loading happens;
        // onSharedPreferenceChanged does not route this key.
        EditTextPreference prefs = (EditTextPreference) findPreferenceByKey("pref_http_request_timeout");
        if (prefs != null) {
            final int value = settings.getIntValue(PrefKeys.LABEL, PrefKeys.HTTP_REQUEST_TIMEOUT);
            prefs.setText(Integer.toString(value));
            final int defaultValue = settings.getInt(PrefKeys.LABEL, PrefKeys.HTTP_REQUEST_TIMEOUT);
            final String valueStr = prefs.getText();
            // Integer.valueOf cannot fail here because the text was just set from an int. With
            // stored 30 and getInt 30, the summary is "30 (default)".
            final int newValue = Integer.valueOf(valueStr);
            prefs.setSummary((newValue == defaultValue) ? valueStr + " (default)" : valueStr);
        }
	}

	/*
	 * Assign string preference between activity and ImsSettingsHandler
	 */
	private void applyTextPreference(boolean outbound) {
        // Load (outbound false) copies the stored text in; save (true) writes the screen text only
        // if it differs. The summary is refreshed in both directions and tagged "(default)" when
        // it equals getString's result.
        EditTextPreference prefs = (EditTextPreference) findPreferenceByKey(getString(ResourceIds.StringIds.com9923TextKey()));
        if (prefs != null) {
        	if (!outbound) {
        		final String value = settings.getStringValue(PrefKeys.LABEL, PrefKeys.COM9923_TEXT);
        		prefs.setText(value);
        	}
            final String defaultValue = settings.getString(PrefKeys.LABEL, PrefKeys.COM9923_TEXT);
            final String value = prefs.getText();
            prefs.setSummary(TextUtils.equals(value, defaultValue) ? value + " (default)" : value);
            if (outbound) {
            	// value.equals needs non-null screen text.
            	if (!value.equals(settings.getStringValue(PrefKeys.LABEL, PrefKeys.COM9923_TEXT))) {
	                settings.setString(PrefKeys.LABEL, PrefKeys.COM9923_TEXT, value);
            	}
            }
        }
	}
	
	@Override
	public void onHostReady() {
		applyTextPreference(false);
		applyTimeoutPreference();
		applyBooleanPreference(getString(ResourceIds.StringIds.com9923FirstFlagKey()), PrefKeys.COM9923_FIRST_FLAG, false);
		applyBooleanPreference(getString(ResourceIds.StringIds.com9923SecondFlagKey()), PrefKeys.COM9923_SECOND_FLAG, false);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceFragment(ResourceIds.LayoutResources.com9923Preferences());
        settings = new ImsSettingsHandler(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must unregister the same object registered in onResume, which is this activity itself.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);        
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null key carries no single setting. Keys other than the three matched are ignored, the
        // timeout key included.
        if (key == null) {
            return;
        }
        else if (key.equals(getString(ResourceIds.StringIds.com9923TextKey()))) {
        	applyTextPreference(true);
        }
        else if (key.equals(getString(ResourceIds.StringIds.com9923FirstFlagKey()))) {
        	applyBooleanPreference(key, PrefKeys.COM9923_FIRST_FLAG, true);
        }
        else if (key.equals(getString(ResourceIds.StringIds.com9923SecondFlagKey()))) {
        	applyBooleanPreference(key, PrefKeys.COM9923_SECOND_FLAG, true);
        }
    }
}
