package com.altaria.android.ims.call.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.call.CallingStateMonitor;

/**
 * Receives the registering and connection state broadcasts of the IMS service, which go to this
 * receiver by name from Android 14 on, and hands them to the calling state monitor.
 */
public class RegisterConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CallingStateMonitor monitor = CallingStateMonitor.getInstance();
        if (monitor != null) {
            monitor.getCallReceiver().onReceive(context, intent);
        }
    }
}
