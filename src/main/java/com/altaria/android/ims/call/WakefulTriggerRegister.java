package com.altaria.android.ims.call;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.voip.bridge.ImsServiceLauncher;

/**
 * Wakes the IMS service for a recovery (ServiceRecovery.recoverService): the service gets its
 * auto-start request while a short wake lock keeps the device awake until it is up.
 */
public final class WakefulTriggerRegister {

    /** How long the device is kept awake for the service to start. */
    private static final long WAKE_TIMEOUT_MS = 10000L;

    private WakefulTriggerRegister() {
    }

    public static void register(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ComApp:recovery")
                .acquire(WAKE_TIMEOUT_MS);
        ImsServiceLauncher launcher = (ImsServiceLauncher) SpitzApplication.getObject(1);
        Intent intent = launcher.getAutoStartIntent(context);
        if (intent != null) {
            launcher.startForegroundServiceCompat(context, intent);
        }
    }
}
