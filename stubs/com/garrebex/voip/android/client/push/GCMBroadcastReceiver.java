package com.garrebex.voip.android.client.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stands in for GCMBroadcastReceiver of Google's GCM client library (gcm.jar, here under the app's
 * package; no registry serves it). As the real one, it hands each GCM intent it receives on to the
 * intent service that getServiceClassName names.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context, getServiceClassName(context)));
    }

    protected String getServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
