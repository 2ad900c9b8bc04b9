package com.altaria.android.ims.call.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.garrebex.voip.android.test.CallAutomationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * On the settings of a first start, the call-test screen tests outgoing calls; ticking incoming
 * clears outgoing, and start hands the stored direction and delays to the call automation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ComApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Com9926ActivityTest {

    @After
    public void tearDown() throws Exception {
        FreshProcess.end();
    }

    @Test
    public void tickedDirectionAndDelaysReachTheCallTest() throws Exception {
        FreshProcess.begin();
        Application app = RuntimeEnvironment.getApplication();
        ComApplication.initSettings("Com9926ActivityTest", app);

        Com9926Activity activity = Robolectric.buildActivity(Com9926Activity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference outgoing = screen.findPreference("com9926_key_is_outgoing");
        CheckBoxPreference incoming = screen.findPreference("com9926_key_is_incoming");
        assertTrue(outgoing.isChecked());

        incoming.setChecked(true);
        assertFalse(outgoing.isChecked());

        activity.onPreferenceClick(screen.findPreference("com9926_key_start"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallAutomationService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("is_outgoing", true));
        assertEquals(5, started.getIntExtra("delay_accept_call", -1));
        assertEquals(30, started.getIntExtra("delay_stop_call", -1));
    }
}
