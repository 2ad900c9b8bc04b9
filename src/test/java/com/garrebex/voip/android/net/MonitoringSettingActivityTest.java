package com.garrebex.voip.android.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import app.voip.bridge.ImsSettingsHandler;

import ims.settings.ImsSettingsItem;
import ims.settings.SettingsDatabase;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The network monitoring screen: the monitor switch shows the stored setting and saves a change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonitoringSettingActivityTest {

    @Test
    public void switchingMonitoringOnSavesTheSetting() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceRegistry.register(new ResourceProvider());
        // defined at start by VoIPSettingsAdapter.initSettings
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder(ImsConstants.LABEL, 1, PrefKeys.MONITOR_CHECK,
                "monitor_check", 3).setDefaultBool(false).build());

        MonitoringSettingActivity activity = Robolectric.buildActivity(MonitoringSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        CheckBoxPreference monitor = screen.findPreference(context.getString(
                com.garrebex.voip.android.com050plus.R.string.monitor_check_key));
        assertFalse(monitor.isChecked());

        monitor.performClick();

        assertTrue(new ImsSettingsHandler(context).getBoolean(ImsConstants.LABEL, PrefKeys.MONITOR_CHECK));
    }
}
