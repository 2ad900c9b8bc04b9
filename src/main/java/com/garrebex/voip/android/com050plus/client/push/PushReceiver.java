package com.garrebex.voip.android.com050plus.client.push;

import android.content.Context;

import com.garrebex.voip.android.client.push.GCMBroadcastReceiver;

/**
 * Entry point for receiving push notifications
 */
public class PushReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getServiceClassName(Context context) {
        // Pushes are routed to PushIntentService; this reference must follow any rename of that
        // class.
        return PushIntentService.class.getName();
    }
}
