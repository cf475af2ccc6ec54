package com.br.tallania.entity.type;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Kind of a pending SYNC row.
 * The value is stored in SQLite and travels in JSON as the number, so it must never change.
 */
@JsonAdapter(SyncType.Adapter.class)
public enum SyncType {
    PROFILE(1),
    TALK(2),
    SYNC_TALK(3),
    MESSAGE(4),
    MESSAGE_UI(5);

    private final int value;

    SyncType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give PROFILE, never null.
     */
    public static SyncType getInstance(int value) {
        for (SyncType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return PROFILE;
    }

    /**
     * Gson writes getValue() and reads it back through getInstance.
     */
    static class Adapter extends TypeAdapter<SyncType> {
        @Override
        public void write(JsonWriter out, SyncType type) throws IOException {
            out.value(type.getValue());
        }

        @Override
        public SyncType read(JsonReader in) throws IOException {
            return getInstance(in.nextInt());
        }
    }
}
