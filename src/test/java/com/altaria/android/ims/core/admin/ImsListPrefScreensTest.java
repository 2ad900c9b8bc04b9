package com.altaria.android.ims.core.admin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import com.garrebex.voip.android.com050plus.R;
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
 * The IMS screens with list settings open on the values the IMS service stores at its first start,
 * each shown by its list entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImsListPrefScreensTest {

    private static void define(Context context, String enabler, int key, int defaultText) {
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder(enabler, SettingsContract.KeyTypes.APPLICATION,
                key, Integer.toString(key), SettingsContract.DataTypes.STRING)
                .setDefaultString(context.getString(defaultText)).build());
    }

    private static String summary(Class<? extends Activity> screen, String key) {
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(screen).setup().get();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return prefs.findPreference(key).getSummary().toString();
    }

    @Test
    public void listSettingsShowTheStoredValues() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceRegistry.register(new ResourceProvider());
        // as ImsSettingsAdapter.initSettings stores them
        define(context, "beagle", 1245185, R.string.def_app_access_mode);
        define(context, "beagle", 1245190, R.string.def_app_sip_timer);
        define(context, "framework", 196619, R.string.def_ping_mode);
        define(context, "framework.core", 65538, R.string.def_reg_info_mode);
        define(context, "framework.core", 65541, R.string.def_pref_tag);
        define(context, "framework.core", 65542, R.string.def_path_tag);
        define(context, "framework.core", 65548, R.string.def_ngn_terminal_type);

        assertEquals("any (default)", summary(ImsNetworkPrefActivity.class, "pref_access_mode"));
        assertEquals("rfc3261 (default)", summary(ImsStackPrefActivity.class, "pref_sip_timer"));
        assertEquals("rfc5626 (default)", summary(ImsStackPrefActivity.class, "pref_ping_mode"));
        assertEquals("Disabled (default)", summary(ImsCorePrefActivity.class, "pref_reg_pkg"));
        assertEquals("NONE (default)", summary(ImsCorePrefActivity.class, "pref_path_tag"));
        assertEquals("audio (default)", summary(ImsHgwPrefActivity.class, "pref_ngn_terminal_type"));
    }
}
