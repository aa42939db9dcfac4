/*
 * Stand-in for Firebase's message (no Firebase here), read from the extras a message arrives in:
 * "from" is the sender, "gcm.notification.body" the notification's body, and every other string
 * extra the data payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String FROM = "from";
    private static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final String from;
    private final Map<String, String> data = new HashMap<String, String>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        from = extras.getString(FROM);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Other gcm. and google. keys land in data here; Firebase leaves them out.
            if (!FROM.equals(key) && !NOTIFICATION_BODY.equals(key) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        String body = extras.getString(NOTIFICATION_BODY);
        notification = body == null ? null : new Notification(body);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
