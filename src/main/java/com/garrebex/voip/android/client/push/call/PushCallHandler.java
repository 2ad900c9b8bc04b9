package com.garrebex.voip.android.client.push.call;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;

import app.events.SystemEvent;

/**
 * The push-call side of the GCM-era push handlers, on PushCallUtils as the FCM service uses it:
 * a pushed call starts the IMS service, and a new registration id goes to the push-call server.
 */
public final class PushCallHandler {
    private PushCallHandler() {
    }

    public static void handleMessage(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            PushCallUtils.handlePushMessage(context, new RemoteMessage(intent.getExtras()));
        }
    }

    public static void onRegistered(Context context, String registrationId, String pastRegistrationId) {
        onTokenReceived(context, registrationId);
    }

    public static void onUnregistered(Context context, String registrationId) {
        onTokenReceived(context, null);
    }

    /** Stores the id, and sends it to the push-call server when push calls are on. */
    public static void onTokenReceived(Context context, String token) {
        PushCallUtils.checkRegistrationIdChanged(context, token);
        if (PushCallUtils.isPushCallEnabled(context)) {
            PushCallUtils.sendWithTiming(context, SystemEvent.REGISTRATION_ID_CHANGED.name());
        }
    }

    public static void fetchToken(final OnCompleteListener<InstanceIdResult> listener) {
        PushCallUtils.fetchRegistrationId(task -> {
            if (task.getException() != null) {
                listener.onComplete(Tasks.forException(task.getException()));
                return;
            }
            final String token = task.getResult();
            listener.onComplete(Tasks.forResult(new InstanceIdResult() {
                public String getId() {
                    return null;
                }

                public String getToken() {
                    return token;
                }
            }));
        });
    }
}
