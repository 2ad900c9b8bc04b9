/*
 * Edits three text and six number settings held by ImsSettingsHandler under the LABEL constant, on
 * a screen whose keys come from string resources. Each resume builds a fresh handler, copies every
 * stored value into the screen through applyAllPreferences, and only then registers the
 * SharedPreferences listener. After that, each change the listener sees goes through
 * applyPreference with getFromPrefs true, and reaches the handler only when it differs from the
 * stored value. onPause unregisters the listener.
 */
package com.altaria.android.ims.call.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

public class Com9921Activity extends BasePreferenceActivity implements ImsConstants {

	private static final String TAG = "Com9921Activity";

	private ImsSettingsHandler settingsStore;
	/**
	 * Kept in a field so onPause unregisters the same instance that onResume registered.
	 */
	private SharedPrefChangeListener prefListener = new SharedPrefChangeListener();
	
	/**
	 * Resolved from string resources in onCreate; applyPreference matches incoming keys against
	 * these, so they are null until onCreate has run.
	 */
	private String firstTextKey;
    private String firstNumberKey;
    private String secondTextKey;
    private String secondNumberKey;
    private String thirdTextKey;
    private String thirdNumberKey;
    private String fourthNumberKey;
    private String fifthNumberKey;
    private String sixthNumberKey;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceFragment(ResourceIds.LayoutResources.com9921Preferences());
        firstTextKey = getString(ResourceIds.StringIds.com9921FirstTextKey());
        firstNumberKey = getString(ResourceIds.StringIds.com9921FirstNumberKey());
        secondTextKey = getString(ResourceIds.StringIds.com9921SecondTextKey());
        secondNumberKey = getString(ResourceIds.StringIds.com9921SecondNumberKey());
        thirdTextKey = getString(ResourceIds.StringIds.com9921ThirdTextKey());
        thirdNumberKey = getString(ResourceIds.StringIds.com9921ThirdNumberKey());
        fourthNumberKey = getString(ResourceIds.StringIds.com9921FourthNumberKey());
        fifthNumberKey = getString(ResourceIds.StringIds.com9921FifthNumberKey());
        sixthNumberKey = getString(ResourceIds.StringIds.com9921SixthNumberKey());
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    protected void onResume() {  
        super.onResume();
        // A new handler per resume, created before applyAllPreferences because every apply helper
        // reads from it.
        settingsStore = new ImsSettingsHandler(this);
        applyAllPreferences();
        // Registered after loading, so any change notifications caused by the setText calls during
        // loading reach no listener of this activity and are not written back.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Returns whether the screen and handler disagreed: on load, whether the stored text differed
     * from the screen text it replaced; on save, whether a write was made.
     */
    private boolean applyStringPreference(String prefKey, int constant, boolean getFromPrefs) {
    	boolean hasChanged = false;
        EditTextPreference prefs = (EditTextPreference) findPreferenceByKey(prefKey);
        if (prefs != null) {
        	if (!getFromPrefs) {
        		final String readValue = settingsStore.getStringValue(LABEL, constant);
        		final String existingValue = prefs.getText();
        		// readValue.equals needs a non-null stored value; a null screen text counts as
        		// changed.
        		hasChanged = !readValue.equals(existingValue);
        		prefs.setText(readValue);
        	}
            final String defaultValue = settingsStore.getString(LABEL, constant);
            final String value = prefs.getText();
            // TextUtils.equals tolerates null on either side; text equal to getString's result is
            // tagged, so "abc" becomes "abc (default)".
            prefs.setSummary(TextUtils.equals(value, defaultValue) ? value + " (default)" : value);
            if (getFromPrefs) {
        		// Writes only when the text differs from the stored value, so a repeated
        		// notification with the same text causes no write. value.equals needs non-null
        		// text.
        		if (!value.equals(settingsStore.getStringValue(LABEL, constant))) {
        			hasChanged = true;
    	            settingsStore.setString(LABEL, constant, value);
        		}
            }
        }
        return hasChanged;
    }

    private boolean applyIntPreference(String prefKey, int constant, boolean getFromPrefs) {
    	boolean hasChanged = false;
        EditTextPreference prefs = (EditTextPreference) findPreferenceByKey(prefKey);
        if (prefs != null) {
        	if (!getFromPrefs) {
        		final int readValue = settingsStore.getIntValue(LABEL, constant);
        		final String existValue = prefs.getText();
        		// Counts as changed when the text is null, empty, not an int, or a different
        		// number. For example, stored 5 with text "abc" makes parseIntOrNull return null,
        		// and Integer 5 does not equal null, so the result is true.
        		hasChanged = existValue == null || existValue.length() == 0 || !Integer.valueOf(readValue).equals(parseIntOrNull(existValue));
        		prefs.setText(Integer.toString(readValue));
        	}
            final int defaultValue = settingsStore.getInt(LABEL, constant);
            String valueStr = prefs.getText();
            int value;
            // Empty text shows, and on save stores, the getInt default. For example, with stored
            // 30 and default 20, cleared text gives value 20, summary "20 (default)" and a write
            // of 20.
            if (valueStr == null || valueStr.length() == 0) {
                value = defaultValue;
                valueStr = String.valueOf(defaultValue);
            } else {
                final Integer parsed = parseIntOrNull(valueStr);
                if (parsed != null) {
                    value = parsed;
                } else {
                    // Unparsable text falls back to the stored value, so on save the comparison
                    // below finds no difference and nothing is written.
                    value = settingsStore.getIntValue(LABEL, constant);
                    valueStr = String.valueOf(value);
                }
            }
            prefs.setSummary((value == defaultValue) ? valueStr + " (default)" : valueStr);
            if (getFromPrefs) {
	            final int newValue = value;
	        	if (newValue != settingsStore.getIntValue(LABEL, constant)) {
	        		hasChanged = true;
	                settingsStore.setInt(LABEL, constant, newValue);
	        	}
            }
        }
        return hasChanged;
    }
    
    /**
     * Returns null instead of throwing for text that is not a decimal int, including values past
     * int range such as "2147483648". Integer.valueOf also rejects null with
     * NumberFormatException, so null in gives null out.
     */
    private static Integer parseIntOrNull(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void applyPreference(SharedPreferences sharedPref, String prefKey, boolean getFromPrefs) {
        // prefKey.equals requires a non-null key; the listener filters null out before calling
        // here.
        if (prefKey.equals(firstTextKey)) {
        	applyStringPreference(firstTextKey, PrefKeys.COM9921_FIRST_TEXT, getFromPrefs);
        }
        else if (prefKey.equals(firstNumberKey)) {
        	applyIntPreference(firstNumberKey, PrefKeys.COM9921_FIRST_NUMBER, getFromPrefs);
        }
        else if (prefKey.equals(secondTextKey)) {
        	applyStringPreference(secondTextKey, PrefKeys.COM9921_SECOND_TEXT, getFromPrefs);
        }
        else if (prefKey.equals(secondNumberKey)) {
        	applyIntPreference(secondNumberKey, PrefKeys.COM9921_SECOND_NUMBER, getFromPrefs);
        }
        else if (prefKey.equals(thirdTextKey)) {
        	applyStringPreference(thirdTextKey, PrefKeys.COM9921_THIRD_TEXT, getFromPrefs);
        }
        else if (prefKey.equals(thirdNumberKey)) {
        	applyIntPreference(thirdNumberKey, PrefKeys.COM9921_THIRD_NUMBER, getFromPrefs);
        }
        else if (prefKey.equals(fourthNumberKey)) {
        	applyIntPreference(fourthNumberKey, PrefKeys.COM9921_FOURTH_NUMBER, getFromPrefs);
        }
        else if (prefKey.equals(fifthNumberKey)) {
        	applyIntPreference(fifthNumberKey, PrefKeys.COM9921_FIFTH_NUMBER, getFromPrefs);
        }
        else if (prefKey.equals(sixthNumberKey)) {
        	applyIntPreference(sixthNumberKey, PrefKeys.COM9921_SIXTH_NUMBER, getFromPrefs);
        }
        else {
        	// Any other key written to the default SharedPreferences reaches this branch while the
        	// listener is registered, and is only logged.
        	Logger.warn(TAG, "Unknown preference key("+prefKey+")");
        }
    }
    
    private void applyAllPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        applyPreference(sharedPref, firstTextKey, false);
        applyPreference(sharedPref, firstNumberKey, false);
        applyPreference(sharedPref, secondTextKey, false);
        applyPreference(sharedPref, secondNumberKey, false);
        applyPreference(sharedPref, thirdTextKey, false);
        applyPreference(sharedPref, thirdNumberKey, false);
        applyPreference(sharedPref, fourthNumberKey, false);
        applyPreference(sharedPref, fifthNumberKey, false);
        applyPreference(sharedPref, sixthNumberKey, false);
    }
    
    private class SharedPrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        	Logger.info(TAG, "onSharedPreferenceChanged; key=["+key+"]");
            // The framework can report a null key when the preferences are cleared; there is no
            // single setting to apply then.
            if (key == null) {
                return;
            }
            applyPreference(sharedPref, key, true);
        }
    }

}
