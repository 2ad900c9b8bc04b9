/*
 * An EditTextPreference that keeps its value as a string but takes the XML inputType attribute for
 * its edit box. On first load it converts a value stored earlier as an int into a string.
 */
package com.altaria.android.util;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

import app.util.Logger;

public class EditIntegerPreference extends EditTextPreference {
	private int inputType = 0;

	public EditIntegerPreference(Context context) {
		super(context);
	}

	public EditIntegerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyInputType(attrs);
	}

	public EditIntegerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyInputType(attrs);
	}

	public EditIntegerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyInputType(attrs);
	}

	private void applyInputType(AttributeSet attrs) {
		if (attrs != null) {
			int count = attrs.getAttributeCount();
			for (int i = 0; i < count; i++) {
				// Only the first attribute named inputType counts; a zero or unreadable value sets
				// no bind listener.
				if ("inputType".equals(attrs.getAttributeName(i))) {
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
				// inputType is read when the box is bound, not when the listener is set.
				editText.setInputType(inputType);
			}
		});
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		if (getSharedPreferences().contains(getKey()) == true) {
			int intValue = 0;
			boolean isInt = false;
			try {
				// getInt throws when the key holds a non-int such as a string, which leaves isInt
				// false and skips the conversion.
				intValue = getSharedPreferences().getInt(getKey(), 0);
				isInt = true;
			}
			catch (Exception e) {
				// do nothing
			}

			if (isInt) {
				Logger.info("EditIntegerPreference",
					"convert Integer-value to String-value of key: " + getKey());
				// The key is removed before setText so the string can be written under the same
				// key; a stored int 30 becomes the string "30".
				getSharedPreferences().edit().remove(getKey()).commit();
				setText(String.valueOf(intValue));
			}
		}

		super.onSetInitialValue(defaultValue);
	}

}
