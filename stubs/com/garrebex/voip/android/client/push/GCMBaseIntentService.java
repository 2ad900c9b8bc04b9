package com.garrebex.voip.android.client.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stands in for GCMBaseIntentService of Google's GCM client library (gcm.jar, here under the app's
 * package; no registry serves it). As the real one, it takes the intents that GCMBroadcastReceiver
 * hands on: a registration result ("com.google.android.c2dm.intent.REGISTRATION") goes to
 * onRegistered, onUnregistered or the error callbacks, and a message
 * ("com.google.android.c2dm.intent.RECEIVE") to onMessage, or to onDeletedMessages when the server
 * dropped messages.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else if (!"SERVICE_NOT_AVAILABLE".equals(error) || !onRecoverableError(context, error)) {
                onError(context, error);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(context, intent);
            }
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected abstract void onError(Context context, String errorId);

    /** @return true when the registration is to be retried later */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
