/*
 * Extends the library's service starter receiver so a recovery alarm follows the IMS service's
 * lifecycle: it is scheduled when the service starts and cancelled when it stops, and a broadcast
 * carrying the recovery action calls into service recovery instead of the base handling.
 */
package com.garrebex.voip.android.service;

import android.content.Context;
import android.content.Intent;

import app.device.DeviceEnvironment;
import app.recovery.ServiceRecovery;

public class ImsServiceStarter extends com.altaria.android.ims.core.service.ImsServiceStarter {

    private static final String recoveryAction = DeviceEnvironment.ACTION_PREFIX + "SERVICE_RECOVERY";

    public static Intent createRecoveryIntent(Context context) {
        // Explicit intent aimed at this receiver, so the recovery action reaches onReceive below.
        return new Intent(recoveryAction, null, context, ImsServiceStarter.class);
    }

    @Override
    protected void onServiceStateChanged(final Context context, boolean started) {
        super.onServiceStateChanged(context, started);
        if (started) {
            ServiceRecovery.scheduleAlarm(context);
        } else {
            ServiceRecovery.cancelAlarm(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent){
        // Only the recovery action is handled here; every other intent keeps the base class
        // behavior.
        if (recoveryAction.equals(intent.getAction())) {
            ServiceRecovery.recoverService(context);
        } else {
            super.onReceive(context, intent);
        }
    }

}
