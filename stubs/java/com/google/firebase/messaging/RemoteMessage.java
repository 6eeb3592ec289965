/*
 * Stand-in for a Firebase Cloud Messaging message (com.google.firebase.messaging.RemoteMessage),
 * read from the extras of the intent that delivers it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Extras: "from", "message_id", "sent_time" (milliseconds, a long or its text),
 * "notification_title", "notification_body"; every other String extra is a data entry.
 */
public class RemoteMessage {
    private static final String FROM = "from";
    private static final String MESSAGE_ID = "message_id";
    private static final String SENT_TIME = "sent_time";
    private static final String TITLE = "notification_title";
    private static final String BODY = "notification_body";

    private final String from;
    private final String messageId;
    private final long sentTime;
    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    @SuppressWarnings("deprecation") // Bundle.get: the extras' values are of several types
    RemoteMessage(Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        from = extras.getString(FROM);
        messageId = extras.getString(MESSAGE_ID);
        sentTime = readTime(extras.get(SENT_TIME));
        String title = extras.getString(TITLE);
        String body = extras.getString(BODY);
        notification = (title != null || body != null) ? new Notification(title, body) : null;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(FROM) && !key.equals(MESSAGE_ID)
                    && !key.equals(SENT_TIME) && !key.equals(TITLE) && !key.equals(BODY)) {
                data.put(key, (String) value);
            }
        }
    }

    private static long readTime(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public String getFrom() {
        return from;
    }

    /** The data entries; the map may be changed by the receiver. */
    public Map<String, String> getData() {
        return data;
    }

    /** Null when the message has neither a notification title nor body. */
    public Notification getNotification() {
        return notification;
    }

    public long getSentTime() {
        return sentTime;
    }

    public String getMessageId() {
        return messageId;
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
