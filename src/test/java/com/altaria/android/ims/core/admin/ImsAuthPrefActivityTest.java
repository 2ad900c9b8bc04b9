package com.altaria.android.ims.core.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import app.voip.bridge.ImsSettingsHandler;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsContract;
import ims.settings.SettingsDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The authentication settings screen shows the stored IMS settings and writes a change back to
 * the settings store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImsAuthPrefActivityTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // as the app's Application does at start
        ResourceRegistry.register(new ResourceProvider());
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder("framework", SettingsContract.KeyTypes.APPLICATION,
                131073, "B_ENABLE_AUTH", SettingsContract.DataTypes.BOOL).setDefaultBool(false).build());
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder("beagle", SettingsContract.KeyTypes.APPLICATION,
                1245186, "S_DIGEST_PASSWD", SettingsContract.DataTypes.STRING).setDefaultString("abcd").build());
    }

    @Test
    public void screenShowsTheSettingsAndStoresAChange() {
        ActivityController<ImsAuthPrefActivity> controller =
                Robolectric.buildActivity(ImsAuthPrefActivity.class).setup();
        ImsAuthPrefActivity activity = controller.get();

        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference enableAuth = screen.findPreference("pref_enable_auth");
        EditTextPreference password = screen.findPreference("pref_digest_passwd");
        assertFalse(enableAuth.isChecked());
        // dependent entries follow the switch; the password is shown masked
        assertFalse(password.isEnabled());
        assertEquals("****", password.getSummary().toString());

        enableAuth.performClick();

        assertTrue(new ImsSettingsHandler(context).getBoolean("framework", 131073));
        assertTrue(password.isEnabled());
        controller.pause();
    }
}
