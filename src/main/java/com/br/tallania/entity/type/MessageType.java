package com.br.tallania.entity.type;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Kind of a message.
 * The value is stored in SQLite and travels in JSON as the number, so it must never change.
 */
@JsonAdapter(MessageType.Adapter.class)
public enum MessageType {
    TEXT(1),
    IMAGE(2),
    AUDIO(3);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give TEXT, never null.
     */
    public static MessageType getInstance(int value) {
        for (MessageType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return TEXT;
    }

    /**
     * Gson writes getValue() and reads it back through getInstance.
     */
    static class Adapter extends TypeAdapter<MessageType> {
        @Override
        public void write(JsonWriter out, MessageType type) throws IOException {
            out.value(type.getValue());
        }

        @Override
        public MessageType read(JsonReader in) throws IOException {
            return getInstance(in.nextInt());
        }
    }
}
