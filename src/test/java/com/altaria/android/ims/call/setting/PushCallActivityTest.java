package com.altaria.android.ims.call.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.garrebex.voip.android.client.push.call.PushCallUtils;

import app.device.ObjectCache;
import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import app.voip.bridge.ImsServiceLauncher;
import app.voip.bridge.IntentActions;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsContract;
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
 * Turning push calls off with no push token yet stores the setting locally, starts the IMS
 * service again and closes the screen with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class PushCallActivityTest {

    @Test
    public void turningOffIsStoredAndRestartsTheService() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceRegistry.register(new ResourceProvider());
        ObjectCache.put(1, new ImsServiceLauncher(context));
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder("framework", 2, 131098,
                "B_ENABLE_PUSH_CALL", SettingsContract.DataTypes.BOOL).setDefaultBool(true).build());
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder(ImsConstants.LABEL, 1, PrefKeys.RECOVERY_INTERVAL,
                "recovery_interval", SettingsContract.DataTypes.INT).setDefaultInt(5).build());
        assertTrue(PushCallUtils.isPushCallEnabled(context));

        Intent intent = new Intent(context, PushCallActivity.class)
                .putExtra("push_call_timing", "CHANGE_PUSH_CALL_ON_TO_OFF");
        PushCallActivity activity = Robolectric.buildActivity(PushCallActivity.class, intent).setup().get();

        assertFalse(PushCallUtils.isPushCallEnabled(context));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(IntentActions.startServiceAction,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }
}
