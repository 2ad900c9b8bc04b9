/*
 * An EditTextPreference that holds its text only in the form returned by
 * SecureSettingsUtils.encrypt and hands callers the decrypted form. It also takes the input type
 * for its edit box from the XML inputType attribute.
 */
package com.altaria.android.util;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

import app.util.SecureSettingsUtils;

public class SecureEditTextPreference extends EditTextPreference {
	private int inputType = 0;

	public SecureEditTextPreference(Context context) {
		super(context);
	}

	public SecureEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyInputType(attrs);
	}

	public SecureEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyInputType(attrs);
	}

	public SecureEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyInputType(attrs);
	}

	private void applyInputType(AttributeSet attrs) {
		if (attrs != null) {
			int count = attrs.getAttributeCount();
			for (int i = 0; i < count; i++) {
				if ("inputType".equals(attrs.getAttributeName(i))) {
					// Only the first attribute named inputType counts; if its value is not
					// positive, no bind listener is set.
					if ((inputType = attrs.getAttributeIntValue(i, 0)) > 0) {
						bindEditTextFilters((InputFilter[]) null);
					}
					break;
				}
			}
		}
	}

	public void bindEditTextFilters(final InputFilter[] inputFilters) {
		setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
			@Override
			public void onBindEditText(@NonNull EditText editText) {
				if (inputFilters != null) {
					editText.setFilters(inputFilters);
				}
				// inputType is read at bind time, so the value from XML applies each time the box
				// is shown.
				editText.setInputType(inputType);
			}
		});
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		// The persisted string goes through decrypt here and through encrypt again in setText
		// before it reaches the base class.
		String persisted = getPersistedString(null);
		// An XML default is used only when nothing is stored; it is taken as plain text and
		// encrypted by setText. super.onSetInitialValue is not called, since setText already
		// persists the value.
		setText(persisted != null || defaultValue == null
				? SecureSettingsUtils.decrypt(persisted) : (String) defaultValue);
	}

	@Override
	public String getText() {
		// The base class holds the stored form. Callers get the plain value through decrypt.
		return SecureSettingsUtils.decrypt(super.getText());
	}

	@Override
	public void setText(String text) {
		super.setText(SecureSettingsUtils.encrypt(text));
	}
}
