package com.br.tallania.entity.type;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Delivery state of a message, in order: SEND < SENT < OTHER_RECEIVED < OTHER_VISUALIZED;
 * callers compare getValue().
 * The value is stored in SQLite and travels in JSON as the number, so it must never change.
 */
@JsonAdapter(StatusType.Adapter.class)
public enum StatusType {
    SEND(1),
    SENT(2),
    OTHER_RECEIVED(3),
    OTHER_VISUALIZED(4);

    private final int value;

    StatusType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give SEND, never null.
     */
    public static StatusType getInstance(int value) {
        for (StatusType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return SEND;
    }

    /**
     * Gson writes getValue() and reads it back through getInstance.
     */
    static class Adapter extends TypeAdapter<StatusType> {
        @Override
        public void write(JsonWriter out, StatusType type) throws IOException {
            out.value(type.getValue());
        }

        @Override
        public StatusType read(JsonReader in) throws IOException {
            return getInstance(in.nextInt());
        }
    }
}
