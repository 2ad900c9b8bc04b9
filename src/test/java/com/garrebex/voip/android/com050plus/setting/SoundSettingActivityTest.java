package com.garrebex.voip.android.com050plus.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import androidx.preference.PreferenceFragmentCompat;

import com.altaria.android.ims.call.setting.RingtoneSettingActivity;

import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sound settings menu: its entries open the ringtone screen and the system sound settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoundSettingActivityTest {

    @Test
    public void entriesOpenTheirScreens() {
        // as the app's Application does at start
        ResourceRegistry.register(new ResourceProvider());
        SoundSettingActivity activity = Robolectric.buildActivity(SoundSettingActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        screen.findPreference("pref_ringtone").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneSettingActivity.class.getName(), started.getComponent().getClassName());

        screen.findPreference("pref_sound").performClick();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
