package com.altaria.android.ims.call.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.preference.PreferenceFragmentCompat;

import com.altaria.android.util.SecureListPreference;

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
 * The codec screen tells the codec mode from the enable flags and priorities of the call
 * settings, and a chosen mode is written back as flags and priorities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Com9906ActivityTest {

    private static void put(Context context, int id, boolean enabled) {
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder("spitz.call", 2, id, "B_" + id,
                SettingsContract.DataTypes.BOOL).setDefaultBool(enabled).build());
    }

    private static void put(Context context, int id, int priority) {
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder("spitz.call", 2, id, "I_" + id,
                SettingsContract.DataTypes.INT).setDefaultInt(priority).build());
    }

    @Test
    public void modeFollowsFlagsAndPriorities() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceRegistry.register(new ResourceProvider());
        // mobile: both codecs, G729 preferred; Wi-Fi: both codecs at equal priority
        put(context, 131082, true);
        put(context, 131086, true);
        put(context, 65574, 2);
        put(context, 65578, 1);
        put(context, 131083, true);
        put(context, 131087, true);
        put(context, 65575, 1);
        put(context, 65579, 1);

        Com9906Activity activity = Robolectric.buildActivity(Com9906Activity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SecureListPreference mobile = screen.findPreference("pref_codec_3g");
        SecureListPreference wifi = screen.findPreference("pref_codec_wifi");
        assertEquals("g729_g711", mobile.getDecryptedValue());
        assertEquals("Unknown", wifi.getDecryptedValue());

        mobile.setEncryptedValue("g711_only");

        SettingStore store = new SettingStore(context, "spitz.call", 2);
        assertTrue(store.getBooleanSetting(131082));
        assertFalse(store.getBooleanSetting(131086));
        assertEquals(1, store.getIntValue(65574));
        assertEquals(2, store.getIntValue(65578));
    }
}
