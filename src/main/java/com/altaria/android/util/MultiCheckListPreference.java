/*
 * A MultiSelectListPreference that also reads and writes its selection as one comma-separated
 * string and ignores any XML default. On first load it turns a value stored earlier as a single
 * string into a set.
 */
package com.altaria.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

import app.util.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class MultiCheckListPreference extends MultiSelectListPreference {

	public MultiCheckListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * getValue() is not overriding method,<br>
	 * now implements getValue() join returned Set<String> values.
	 * 
	 * @return comma separated values
	 */
	public String getValue() {
		Set<String> values = getValues();

		StringBuilder builder = new StringBuilder();
		// Order follows the set's iteration order, and an empty set gives an empty string.
		for (String value : values) {
			if (builder.length() > 0) {
				builder.append(",");
			}
			builder.append(value);
		}

		return builder.toString();
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return null;
	}
	
	@Override
	protected void onSetInitialValue(Object defaultValue) {
		if (getSharedPreferences().contains(getKey()) == true) {
			String stringValue = null;
			boolean isString = false;
			try {
				// getString throws when the key already holds a set, so only string values are
				// converted.
				stringValue = getSharedPreferences().getString(getKey(), "");
				isString = true;
			}
			catch (Exception e) {
				// do nothing
			}

			if (isString) {
				Logger.info("MultiCheckListPreference",
					"convert String value to Set<String> value of key: " + getKey());
				getSharedPreferences().edit().remove(getKey()).commit();
				setValue(stringValue);
			}
		}

		super.onSetInitialValue(defaultValue);
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
	}

	/**
	 * setValue() is not overriding method,<br>
	 * now implements setValue() split comma separated value
	 * 
	 * @param value comma separated value
	 */
	public void setValue(String value) {
		Set<String> set = new HashSet<String>();
		if (!TextUtils.isEmpty(value)) {
			// StringTokenizer skips empty pieces and the set drops duplicates, so "a, b,,a" gives
			// {a, b}; a blank piece such as " " still adds an empty string.
			StringTokenizer st = new StringTokenizer(value, ",");
			while (st.hasMoreTokens()) {
				set.add(st.nextToken().trim());
			}
		}
		setValues(set);
	}
}
