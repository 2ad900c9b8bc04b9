package com.altaria.android.ims.call.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.call.SettingStore;
import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsContract;
import ims.settings.SettingsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The call settings screen shows the caller-id (privacy) flag of the call settings store and
 * writes a change back to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallSettingPrefActivityTest {

    @Test
    public void privacyModeIsReadAndStored() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceRegistry.register(new ResourceProvider());
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder("spitz.call", 2, 131073,
                "B_PRIVACY_MODE", SettingsContract.DataTypes.BOOL).setDefaultBool(true).build());

        CallSettingPrefActivity activity = Robolectric.buildActivity(CallSettingPrefActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference mode = screen.findPreference("pref_privacy_mode");
        assertEquals("id", mode.getValue());
        assertEquals(activity.getString(com.altaria.android.ims.call.ResourceIds.StringIds.privacyModeIdSummary()),
                mode.getSummary().toString());

        mode.setValue("none");

        assertFalse(new SettingStore(context, "spitz.call", 2).getBooleanSetting(131073));
        assertEquals(activity.getString(com.altaria.android.ims.call.ResourceIds.StringIds.privacyModeNoneSummary()),
                mode.getSummary().toString());
    }
}
