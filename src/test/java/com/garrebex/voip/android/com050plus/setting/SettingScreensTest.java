package com.garrebex.voip.android.com050plus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.push.BrowseNotificationActivity;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceContract.ContractState;
import com.garrebex.voip.android.net.ManualMonitoringActivity;

import app.call.ComUtil;
import app.jaltatix.CoreConfig;
import app.jaltatix.VoIPSettingsAdapter;
import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import oss.OssUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screens as their users read them: each settings-index button opens the screen its
 * label names, and the skin screen keeps the chosen background after it is saved and reopened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class SettingScreensTest {

    @Before
    public void setUp() {
        // as the app's Application does at start
        ResourceRegistry.register(new ResourceProvider());
        FreshProcess.keys();
        Context context = RuntimeEnvironment.getApplication();
        new VoIPSettingsAdapter(context, new CoreConfig(ImsConstants.LABEL,
                new BaseComApplication.SettingsAccessor(context))).start();
    }

    /** Clicks the button that reads the label and returns the screen it started. */
    static String opened(Activity activity, String label) {
        Button button = find(activity.getWindow().getDecorView(), label);
        button.performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void settingsIndexButtonsOpenTheScreensTheirLabelsName() {
        SettingIndexActivity index = Robolectric.buildActivity(SettingIndexActivity.class).setup().get();
        assertEquals(WelcomeActivity.class.getName(), opened(index, "Welcome"));
        assertEquals(InitialSettingIPPhoneActivity.class.getName(), opened(index, "Initial setting"));
        assertEquals(VersionActivity.class.getName(), opened(index, "Version"));
        assertEquals(SendLogActivity.class.getName(), opened(index, "Send logs"));
        assertEquals(ManualMonitoringActivity.class.getName(), opened(index, "Network monitor"));
        // the notices open in the browser at the notice page's address
        assertTrue(index.findViewById(R.id.com0601_btn13).isShown());
        assertEquals(BrowseNotificationActivity.class.getName(), opened(index, "Notices"));
        BrowseNotificationActivity notices = Robolectric.setupActivity(BrowseNotificationActivity.class);
        assertEquals(Uri.parse(notices.getString(R.string.defval_web_notification)),
                shadowOf(notices).getNextStartedActivity().getData());
    }

    @Test
    public void pinButtonIsEnabledWhenTheUserReturnsContracted() {
        ActivityController<SettingIndexActivity> index = Robolectric.buildActivity(SettingIndexActivity.class).setup();
        assertFalse(index.get().findViewById(R.id.com0601_btn02).isEnabled());
        index.pause().stop();

        ComUtil.updateStringSettingForCall(RuntimeEnvironment.getApplication(), PrefKeys.CONTRACT_STATE,
                ContractState.CONTRACTED.name());
        index.restart().start().resume();

        assertTrue(index.get().findViewById(R.id.com0601_btn02).isEnabled());
    }

    @Test
    public void skinChoiceIsKeptAfterReopening() {
        ActivityController<SettingSkinActivity> first = Robolectric.buildActivity(SettingSkinActivity.class).setup();
        first.get().findViewById(R.id.com0609_radio_short).performClick();
        first.get().findViewById(R.id.com0609_btn_store).performClick();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        assertEquals(1, OssUtil.getSkinBackgroundType(RuntimeEnvironment.getApplication()));
        SettingSkinActivity again = Robolectric.buildActivity(SettingSkinActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.com0609_radio_short)).isChecked());
    }

    @Test
    public void alphaPickerTakesTheKeyboardsNextKey() {
        SettingSkinActivity skin = Robolectric.buildActivity(SettingSkinActivity.class).setup().get();
        skin.findViewById(R.id.com0609_btn_alpha).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlphaPickerDialog picker = (AlphaPickerDialog) ShadowDialog.getLatestDialog();
        // the keyboard's Next key gives its action without a key event
        ((EditText) picker.findViewById(R.id.com0609_edit_alpha)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(picker.isShowing());
    }
}
