package com.altaria.android.ims.call.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

/**
 * A preference that acts as one radio button of its group: checking it unchecks the other
 * RadioButtonPreference entries beside it, and a click never unchecks it.
 */
public class RadioButtonPreference extends CheckBoxPreference {

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButtonPreference(Context context) {
        super(context);
    }

    /** Checks this entry and unchecks the others of its group. */
    public void check() {
        PreferenceGroup parent = getParent();
        if (parent != null) {
            for (int i = 0; i < parent.getPreferenceCount(); i++) {
                Preference p = parent.getPreference(i);
                if (p != this && p instanceof RadioButtonPreference) {
                    ((RadioButtonPreference) p).setChecked(false);
                }
            }
        }
        setChecked(true);
    }

    @Override
    protected void onClick() {
        // The entry is checked first, so the change listener sees where the click ends up.
        if (!isChecked()) {
            check();
            callChangeListener(Boolean.TRUE);
        }
    }
}
