package com.altaria.android.ims.call.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.preference.PreferenceFragmentCompat;

import com.altaria.android.ims.call.util.RadioButtonPreference;

import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import carrier.AppPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Choosing a ringtone on external storage opens the media list, and the picked media becomes
 * the ringtone the app plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RingtoneSettingActivityTest {

    @Test
    public void externalPickBecomesTheRingtone() {
        Application app = RuntimeEnvironment.getApplication();
        ResourceRegistry.register(new ResourceProvider());
        shadowOf(app).grantPermissions(AppPermissions.STORAGE_PERMISSIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertNull(RingtoneSettingActivity.getSelectedRingtoneUri(app));

        RingtoneSettingActivity activity = Robolectric.buildActivity(RingtoneSettingActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RadioButtonPreference external = screen.findPreference("pref_ringtone_external");
        assertTrue(((RadioButtonPreference) screen.findPreference("pref_ringtone_default")).isChecked());

        external.performClick();

        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), list.getComponent().getClassName());
        Uri picked = Uri.parse("content://media/external/audio/media/7");
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
                new Intent().setData(picked).putExtra("media_title", "Bells"));

        assertEquals("Bells", external.getSummary().toString());
        assertEquals(picked, RingtoneSettingActivity.getSelectedRingtoneUri(app));
    }
}
