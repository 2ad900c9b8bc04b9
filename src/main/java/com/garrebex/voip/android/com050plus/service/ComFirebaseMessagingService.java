/*
 * Receives Firebase Cloud Messaging callbacks, logs each one, and passes incoming messages and
 * token changes on to the push-call helpers. An arriving message goes first to
 * PushCallUtils.handlePushMessage and then to PushNotifyHelper.handleRemoteMessage, both with the
 * application context, before the superclass handler runs. A new token goes through the change
 * check and, when push call is enabled, triggers a re-registration tagged with the
 * REGISTRATION_ID_CHANGED event name. No state is kept between callbacks.
 */
package com.garrebex.voip.android.com050plus.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.events.SystemEvent;
import app.util.Logger;
import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.garrebex.voip.android.com050plus.client.push.PushNotifyHelper;

/**
 * FirebaseMessagingServiceクラス
 *
 */
public class ComFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ComFirebaseMessagingService";

    @Override
    public void onDeletedMessages() {
        Logger.d(TAG, "onDeletedMessages");
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The log line gathers sender, sent time, message id, both priorities turned into names by
        // priorityName, and the whole data map.
        String logger = "Message arrived: {"+
                "from="+remoteMessage.getFrom()+
                ", google.sent_time="+remoteMessage.getSentTime()+
                ", google.message_id="+remoteMessage.getMessageId()+
                ", google.delivered_priority="+priorityName(remoteMessage.getPriority())+
                ", google.original_priority="+priorityName(remoteMessage.getOriginalPriority())+
                ", payload="+remoteMessage.getData()+
            "}";
        Logger.d(TAG, logger);
        // Both helpers receive every message, in this order; nothing here filters by payload.
        PushCallUtils.handlePushMessage(getApplicationContext(), remoteMessage);
        PushNotifyHelper.handleRemoteMessage(getApplicationContext(), remoteMessage);
        super.onMessageReceived(remoteMessage);
    }

    /**
     * Values 1 and 2 match the RemoteMessage high and normal priority constants; any other value,
     * including 0, is logged as unknown.
     */
    private static String priorityName(int priority) {
        switch (priority) {
        case 1:
            return "high";

        case 2:
            return "normal";

        default:
            return "unknown";
        }
    }

    @Override
    public void onMessageSent(final String s) {
        Logger.d(TAG, "onMessageSent " + s);
        super.onMessageSent(s);
    }

    @Override
    public void onNewToken(String token) {
        Logger.d(TAG, "onNewToken");
        // The new token reaches the change check before any send; the send below gets only the
        // event name, not the token.
        PushCallUtils.checkRegistrationIdChanged(this, token);
        // 新しいRegistration IDでPush Call登録
        if (PushCallUtils.isPushCallEnabled(this)) {
            // When push call is disabled the send is skipped, but the change check above has
            // already run.
            PushCallUtils.sendWithTiming(this, SystemEvent.REGISTRATION_ID_CHANGED.name());
        }
        super.onNewToken(token);
    }

    @Override
    public void onSendError(final String s, final Exception e) {
        Logger.w(TAG, "onSendError " + s, e);
        super.onSendError(s, e);
    }

}
