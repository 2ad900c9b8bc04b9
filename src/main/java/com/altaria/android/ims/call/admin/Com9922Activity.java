/*
 * Shows five call settings read through ComUtil in SecureEditTextPreference fields, and writes
 * each edit straight back through ComUtil. onHostReady runs setupPreference for every key; it
 * loads the value, sets the text and summary, and installs this activity as the change listener.
 * onPreferenceChange parses and stores the new text at once, and refuses the edit if parsing or
 * storing throws. No SharedPreferences listener is involved, so storage depends only on this
 * callback.
 */
package com.altaria.android.ims.call.admin;

import android.os.Bundle;

import androidx.preference.Preference;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.util.SecureEditTextPreference;

import app.util.Logger;

import app.call.ComUtil;
import ims.ui.PrefKeys;

public class Com9922Activity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Tags value "(default)" when it equals the string resource defaultValueId, so "60" against a
	 * resource reading "60" gives "60 (default)". value must not be null.
	 */
	private String summaryWithDefault(final String value, final int defaultValueId) {
		final String defaultValue = getString(defaultValueId);
		final boolean isDefault = value.equals(defaultValue);
		return isDefault ? value+" (default)" : value;
	}

	/**
	 * Ids not listed return early and leave that preference without text or listener. The
	 * looked-up preference is dereferenced without a check, so it must exist.
	 */
	private void setupPreference(int prefKeyId) {
		final String prefKey = getString(prefKeyId);
		SecureEditTextPreference pref = (SecureEditTextPreference) findPreferenceByKey(prefKey);
		String value;
		if (prefKeyId == ResourceIds.StringIds.com9922FirstTextKey()) {
			value = ComUtil.getStringSettingForCall(this, PrefKeys.COM9922_FIRST_TEXT);
			pref.setSummary(value);
		}
		else if (prefKeyId == ResourceIds.StringIds.com9922LongKey()) {
			value = String.valueOf(ComUtil.getLongSettingForCall(this, PrefKeys.COM9922_LONG_VALUE));
			pref.setSummary(summaryWithDefault(value, ResourceIds.StringIds.com9922LongDefault()));
		}
		else if (prefKeyId == ResourceIds.StringIds.com9922FirstNumberKey()) {
			value = String.valueOf(ComUtil.getIntSettingForCall(this, PrefKeys.COM9922_FIRST_NUMBER));
			pref.setSummary(value);
		}
		else if (prefKeyId == ResourceIds.StringIds.com9922SecondTextKey()) {
			value = ComUtil.getStringSettingForCall(this, PrefKeys.COM9922_SECOND_TEXT);
			pref.setSummary(value);
		}
		else if (prefKeyId == ResourceIds.StringIds.com9922SecondNumberKey()) {
			value = String.valueOf(ComUtil.getIntSettingForCall(this, PrefKeys.COM9922_SECOND_NUMBER));
			pref.setSummary(value);
		}
		else {
			return;
		}

		// Only the five listed ids get here; the field then holds the stored value, and later
		// edits go to onPreferenceChange.
		pref.setText(value);
		pref.setOnPreferenceChangeListener(this);
	}
	
	@Override
	public void onHostReady() {
		setupPreference(ResourceIds.StringIds.com9922FirstTextKey());
		setupPreference(ResourceIds.StringIds.com9922LongKey());
		setupPreference(ResourceIds.StringIds.com9922FirstNumberKey());
		setupPreference(ResourceIds.StringIds.com9922SecondTextKey());
		setupPreference(ResourceIds.StringIds.com9922SecondNumberKey());
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceFragment(ResourceIds.LayoutResources.com9922Preferences());
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        try {
            SecureEditTextPreference prefs = (SecureEditTextPreference) pref;
            final String value = (String) newValue;

        	// Each branch compares against resource strings resolved again on every call.
        	if (prefs.getKey().equals(getString(ResourceIds.StringIds.com9922FirstTextKey()))) {
        		ComUtil.updateStringSettingForCall(this, PrefKeys.COM9922_FIRST_TEXT, value);
                prefs.setSummary(value);
            }
            else if (prefs.getKey().equals(getString(ResourceIds.StringIds.com9922LongKey()))) {
        		ComUtil.updateLongSettingForCall(this, PrefKeys.COM9922_LONG_VALUE, Long.parseLong(value));
                prefs.setSummary(summaryWithDefault(value, ResourceIds.StringIds.com9922LongDefault()));
            }
            else if (prefs.getKey().equals(getString(ResourceIds.StringIds.com9922FirstNumberKey()))) {
        		ComUtil.updateIntSettingForCall(this, PrefKeys.COM9922_FIRST_NUMBER, Integer.parseInt(value));
                prefs.setSummary(value);
            }
            else if (prefs.getKey().equals(getString(ResourceIds.StringIds.com9922SecondTextKey()))) {
        		ComUtil.updateStringSettingForCall(this, PrefKeys.COM9922_SECOND_TEXT, value);
                prefs.setSummary(value);
            }
            else if (prefs.getKey().equals(getString(ResourceIds.StringIds.com9922SecondNumberKey()))) {
        		ComUtil.updateIntSettingForCall(this, PrefKeys.COM9922_SECOND_NUMBER, Integer.parseInt(value));
                prefs.setSummary(value);
            }
            else {
            	// Other keys are accepted unchanged
            	return true;
            }
            // Reached only after the store call succeeded, so the shown text never runs ahead of
            // the stored setting.
            prefs.setText(value);
            return true;
        }
        catch (Exception e) {
        	// Any exception, including a ClassCastException from a preference of another type, is
        	// logged and the change is refused.
        	Logger.error("com9922Activity", "onPreferenceChange", e);
        }
        return false;
    }

}
