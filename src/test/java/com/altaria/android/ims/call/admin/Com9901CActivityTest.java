package com.altaria.android.ims.call.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;

import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import app.voip.bridge.ImsSettingsHandler;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsContract;
import ims.settings.SettingsDatabase;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The admin menu opens its screens; its debug screen shows the app's log level and stores a
 * change in the settings store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class Com9901CActivityTest {

    @Test
    public void menuOpensDebugScreenWhichStoresLogLevel() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceRegistry.register(new ResourceProvider());
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder(ImsConstants.LABEL, 1, PrefKeys.LOG_LEVEL,
                "log_level", SettingsContract.DataTypes.INT).setDefaultInt(3).build());

        Com9901CActivity menu = Robolectric.buildActivity(Com9901CActivity.class).setup().get();
        ListView list = menu.getListView();
        int debugRow = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("Debug".equals(((Map<?, ?>) list.getItemAtPosition(i)).get("name"))) {
                debugRow = i;
            }
        }
        list.performItemClick(null, debugRow, debugRow);
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(Com9914Activity.class.getName(), started.getComponent().getClassName());

        Com9914Activity debug = Robolectric.buildActivity(Com9914Activity.class, started).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                debug.getSupportFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference logLevel = screen.findPreference("pref_log_level");
        assertEquals("3", logLevel.getText());

        logLevel.setText("5");

        assertEquals(5, new ImsSettingsHandler(context).getIntValue(ImsConstants.LABEL, PrefKeys.LOG_LEVEL));
    }
}
