// Stand-in for Firebase Cloud Messaging's RemoteMessage (the Firebase SDK is not served), read
// from a Bundle: the string extras are the data, except these keys of the stand-in: "from",
// "sentTime" (long), "ttl", "priority", "originalPriority" (int), "notificationTitle" and
// "notificationBody" (either makes it a notification message).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMessage {
    /**
     * These key names are the stub's own; the real message reads the sent time, ttl, priority and
     * notification from its own reserved keys.
     */
    private static final List<String> OWN_KEYS = Arrays.asList("from", "sentTime", "ttl", "priority",
            "originalPriority", "notificationTitle", "notificationBody");

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() { return bundle.getString("from"); }
    public long getSentTime() { return bundle.getLong("sentTime"); }
    public int getTtl() { return bundle.getInt("ttl"); }
    public int getPriority() { return bundle.getInt("priority"); }
    public int getOriginalPriority() { return bundle.getInt("originalPriority"); }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !OWN_KEYS.contains(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (bundle.getString("notificationTitle") == null && bundle.getString("notificationBody") == null) {
            return null;
        }
        return new Notification(bundle.getString("notificationTitle"), bundle.getString("notificationBody"));
    }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }
        public String getBody() { return body; }
    }
}
