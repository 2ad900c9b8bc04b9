package com.altaria.android.ims.core.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.admin.Com9903Activity;
import com.altaria.android.ims.call.admin.Com9905Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The IMS settings menu lists its settings screens, and a tapped row opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class ImsPreferenceActivityTest {

    @Test
    public void rowsOpenTheirSettingsScreens() {
        ImsPreferenceActivity activity = Robolectric.buildActivity(ImsPreferenceActivity.class).setup().get();
        ListView list = activity.getListView();
        assertEquals(7, list.getAdapter().getCount());

        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Com9903Activity.class.getName(), started.getComponent().getClassName());

        list.performItemClick(null, 3, 3);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Com9905Activity.class.getName(), started.getComponent().getClassName());
    }
}
