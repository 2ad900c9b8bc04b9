package com.altaria.android.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.util.SecureSettingsUtils;

public class SecureListPreference extends ListPreference {

	public SecureListPreference(Context context) {
		super(context);
		encryptEntryValues();
	}

	public SecureListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		encryptEntryValues();
	}

	public SecureListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		encryptEntryValues();
	}

	public SecureListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		encryptEntryValues();
	}

	/**
	 * Entry values are passed through encrypt so they share the stored form of the value. Null
	 * entry values, as without XML, are left alone.
	 */
	private void encryptEntryValues() {
		CharSequence[] entryValues = super.getEntryValues();
		if (entryValues == null) {
			return;
		}
		for (int i = 0; i < entryValues.length; i++) {
			entryValues[i] = SecureSettingsUtils.encrypt(entryValues[i].toString());
		}
		// Values set later with setEntryValues are not converted.
		setEntryValues(entryValues);
	}

	public String getDecryptedValue() {
		// Returns the plain value of the stored one.
		return SecureSettingsUtils.decrypt(super.getValue());
	}

	public void setEncryptedValue(String value) {
		setValue(SecureSettingsUtils.encrypt(value));
	}

	@Override
	public String getValue() {
		return super.getValue();
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
	}
}
