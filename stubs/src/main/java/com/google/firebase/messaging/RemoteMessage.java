/*
 * Holds a message's sender, id and data map; build() hands the new message a copy of the builder's
 * pairs and a null sender.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's message (see FirebaseMessaging): its sender, id and data. An upstream
 * message is dropped, so the Builder keeps no destination.
 */
public class RemoteMessage {
    private final String from;
    private final String messageId;
    private final Map<String, String> data;

    RemoteMessage(String from, String messageId, Map<String, String> data) {
        this.from = from;
        this.messageId = messageId;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {
        private String messageId;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(null, messageId, new HashMap<>(data));
        }
    }
}
