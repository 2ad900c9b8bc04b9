package com.altaria.android.ims.call;

import app.call.CallingStateMonitor;
import app.sound.CallControl;
import app.util.SecureSettingsUtils;

import com.garrebex.voip.android.com050plus.provider.PushDataProvider;

import ims.settings.SettingsDatabase;

import java.lang.reflect.Field;

/**
 * Tests that create the manifest's ComApplication share the JVM with the others: the state that
 * a process holds once (the calling-state monitor, the call control with the settings it read,
 * the settings keys) is cleared around them, as a new process would start and end.
 */
public final class FreshProcess {

    /**
     * Before the application is created: no calling-state monitor or call control, no open notice
     * database and no cached settings yet; the settings keys that ComApplication's class sets when
     * it is loaded.
     */
    public static void begin() throws Exception {
        clear(CallingStateMonitor.class, "instance");
        clear(CallControl.class, "instance");
        clear(Class.forName(PushDataProvider.class.getName() + "$DatabaseHelper"), "instance");
        Field cache = SettingsDatabase.class.getDeclaredField("cachedItems");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        keys();
    }

    /** After the test: later tests run without the application's settings keys. */
    public static void end() throws Exception {
        clear(SettingsDatabase.class, "secretKey");
        clear(SecureSettingsUtils.class, "secretKey");
    }

    /** The settings keys, as ComApplication sets them; the app's hidden resources need them. */
    public static void keys() {
        SettingsDatabase.setSecretKey("SETTINGS_SECRET_KEY_PLACEHOLDER");
        SecureSettingsUtils.initSecretKey("SETTINGS_SECRET_KEY_PLACEHOLDER");
    }

    private static void clear(Class<?> holder, String name) throws Exception {
        Field field = holder.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
