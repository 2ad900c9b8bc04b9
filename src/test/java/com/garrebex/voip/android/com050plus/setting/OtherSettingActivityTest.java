package com.garrebex.voip.android.com050plus.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import app.call.SettingStore;
import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import ims.CallResult;
import ims.ui.ImsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The other settings screen: "reset to defaults", once confirmed, puts the stored SIP and audio
 * settings back to their defaults.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtherSettingActivityTest {

    private static SettingStore store(Context context, String section, int key, int defaultValue) {
        SettingStore store = new SettingStore(context, section, 2);
        store.putIntSetting(key, "I_" + key, false, defaultValue);
        return store;
    }

    @Test
    public void confirmedResetRestoresTheDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // as the app's Application does at start
        ResourceRegistry.register(new ResourceProvider());
        SettingStore tos = store(context, "framework", 65567, 0);
        store(context, "framework.core", 65554, 30);
        SettingStore call = store(context, "spitz.call", 1114171, 8000);
        for (int key : new int[] {1114170, 1114172, 1114173, 1114175}) {
            store(context, "spitz.call", key, 0);
        }
        store(context, "spitz.call", 1114174, 100);
        for (int key : new int[] {CallResult.IP_PRECEDENCE_KEY, CallResult.DTMF_INTERVAL_KEY, CallResult.DTMF_DELAY_KEY}) {
            store(context, ImsConstants.LABEL, key, 0);
        }
        tos.setSettingInt(65567, 160);
        call.setSettingInt(1114171, 16000);

        OtherSettingActivity activity = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        screen.findPreference("pref_other_init").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // nothing changes before the reset is confirmed
        assertEquals(16000, call.getIntValue(1114171));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8000, call.getIntValue(1114171));
        assertEquals(0, tos.getIntValue(65567));
    }
}
