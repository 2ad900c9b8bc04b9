package ims.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.voip.bridge.ImsSettingsHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Settings stored through the settings provider and read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsStoreTest {

    private Context context;
    private ImsSettingsHandler settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        settings = new ImsSettingsHandler(context);
    }

    private void define(int keyId, int defval) {
        ImsSettingsItem item = new ImsSettingsItem.Builder("beagle", SettingsContract.KeyTypes.APPLICATION,
                keyId, "I_TEST", SettingsContract.DataTypes.INT).setDefaultInt(defval).build();
        SettingsDatabase.saveItem(context, item);
    }

    @Test
    public void savedSettingIsReadBackThroughTheProvider() {
        ImsSettingsItem item = new ImsSettingsItem.Builder("beagle", SettingsContract.KeyTypes.APPLICATION,
                1245193, "S_LOCAL_IPV4_ADDR", SettingsContract.DataTypes.STRING).setDefaultString("0.0.0.0").build();
        assertTrue(SettingsDatabase.saveItem(context, item) > 0);
        assertEquals("0.0.0.0", settings.getStringValue("beagle", 1245193));

        settings.setString("beagle", 1245193, "127.0.0.1");

        assertEquals("127.0.0.1", settings.getStringValue("beagle", 1245193));
        assertEquals("0.0.0.0", settings.getString("beagle", 1245193));
        settings.resetSetting("beagle", 1245193);
        assertEquals("0.0.0.0", settings.getStringValue("beagle", 1245193));
    }

    @Test
    public void savingADefinitionAgainKeepsTheValueAndTakesTheNewDefault() {
        define(1114140, 30);
        settings.setInt("beagle", 1114140, 45);

        define(1114140, 60);

        assertEquals(45, settings.getIntValue("beagle", 1114140));
        assertEquals(60, settings.getInt("beagle", 1114140));
    }

    @Test
    public void unparsableValueFallsBackToTheDefault() {
        ImsSettingsItem item = new ImsSettingsItem(1, "beagle", 1, 1114141, "I_TEST", SettingsContract.DataTypes.INT,
                false, false, "abc", "5");
        assertEquals(5, item.getIntValue());
    }
}
