package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for com.google.firebase.messaging.RemoteMessage of firebase-messaging (Firebase Cloud
 * Messaging). A message is read from the extras of the delivering intent, with the same keys as the
 * real one: "from", "google.*" fields, "collapse_key", "gcm.notification.*" and the data payload.
 */
public class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public long getSentTime() {
        return parseLong(bundle.get("google.sent_time"));
    }

    public int getTtl() {
        return (int) parseLong(bundle.get("google.ttl"));
    }

    public int getPriority() {
        String p = bundle.getString("google.delivered_priority");
        return toPriority(p != null ? p : bundle.getString("google.priority"));
    }

    public int getOriginalPriority() {
        String p = bundle.getString("google.original_priority");
        return toPriority(p != null ? p : bundle.getString("google.priority"));
    }

    /** The data payload: every String extra that is not one of the message's own fields. */
    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }

    /** The notification part, or null when the message carries none. */
    public Notification getNotification() {
        if (notification == null && (bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body"))) {
            notification = new Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body"));
        }
        return notification;
    }

    private static int toPriority(String priority) {
        if ("high".equals(priority)) {
            return PRIORITY_HIGH;
        }
        if ("normal".equals(priority)) {
            return PRIORITY_NORMAL;
        }
        return PRIORITY_UNKNOWN;
    }

    private static long parseLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
