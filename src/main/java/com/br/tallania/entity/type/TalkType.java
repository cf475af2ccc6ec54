package com.br.tallania.entity.type;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Kind of a talk.
 * The value is stored in SQLite and travels in JSON as the number, so it must never change.
 */
@JsonAdapter(TalkType.Adapter.class)
public enum TalkType {
    TALK(1);

    private final int value;

    TalkType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give TALK, never null.
     */
    public static TalkType getInstance(int value) {
        for (TalkType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return TALK;
    }

    /**
     * Gson writes getValue() and reads it back through getInstance.
     */
    static class Adapter extends TypeAdapter<TalkType> {
        @Override
        public void write(JsonWriter out, TalkType type) throws IOException {
            out.value(type.getValue());
        }

        @Override
        public TalkType read(JsonReader in) throws IOException {
            return getInstance(in.nextInt());
        }
    }
}
