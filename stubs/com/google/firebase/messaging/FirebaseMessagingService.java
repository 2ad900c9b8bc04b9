package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for com.google.firebase.messaging.FirebaseMessagingService of firebase-messaging
 * (Firebase Cloud Messaging). As the real one, it takes the intents that deliver a message
 * ("com.google.android.c2dm.intent.RECEIVE") or a new token ("com.google.firebase.messaging.NEW_TOKEN")
 * and hands them to onMessageReceived and onNewToken.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
            onNewToken(intent.getStringExtra("token"));
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action) && intent.getExtras() != null) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages();
            } else {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onNewToken(String token) {
    }
}
