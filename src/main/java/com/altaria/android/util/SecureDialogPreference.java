package com.altaria.android.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import app.util.SecureSettingsUtils;

public abstract class SecureDialogPreference extends DialogPreference {

	public SecureDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SecureDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		// Writes back the stored value, or the default when no value is stored yet.
		String value = getPersistedString((String) defaultValue);
		persistString(value);
	}

	// encrypt(persistedValue)
	@Override
	protected boolean persistString(String value) {
		// Every value passes through encrypt before it is stored.
		value = SecureSettingsUtils.encrypt(value);

		return super.persistString(value);
	}

	// decrypt(persistedValue)
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// The default is first turned into the stored form, and the result is returned through
		// decrypt as the plain value.
		String value = SecureSettingsUtils.encrypt(defaultReturnValue);
		value = super.getPersistedString(value);

		return SecureSettingsUtils.decrypt(value);
	}

}
