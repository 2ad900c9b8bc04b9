package com.altaria.android.ims.call.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.preference.PreferenceFragmentCompat;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.util.SecureEditTextPreference;
import com.garrebex.voip.android.com050plus.R;

import app.call.ComUtil;
import app.jaltatix.CoreConfig;
import app.jaltatix.VoIPSettingsAdapter;
import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A number entered on the admin screen is stored in the app's settings, where the IMS settings
 * read it; text that is no number is refused and leaves the stored value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Com9922ActivityTest {

    @Test
    public void enteredNumberIsStoredAndBadInputRefused() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceRegistry.register(new ResourceProvider());
        FreshProcess.keys();
        new VoIPSettingsAdapter(context, new CoreConfig(ImsConstants.LABEL,
                new BaseComApplication.SettingsAccessor(context))).start();

        Com9922Activity activity = Robolectric.buildActivity(Com9922Activity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SecureEditTextPreference number =
                screen.findPreference(context.getString(R.string.com9922_first_number_key));

        assertTrue(number.callChangeListener("42"));
        assertEquals(42, ComUtil.getIntSettingForCall(context, PrefKeys.COM9922_FIRST_NUMBER));

        assertFalse(number.callChangeListener("12a"));
        assertEquals(42, ComUtil.getIntSettingForCall(context, PrefKeys.COM9922_FIRST_NUMBER));
        assertEquals("42", number.getText());
    }
}
