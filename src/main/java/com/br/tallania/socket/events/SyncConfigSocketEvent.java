package com.br.tallania.socket.events;

/**
 * Asks to emit "sync config" with the user id.
 */
public class SyncConfigSocketEvent {

    private final String value;

    public SyncConfigSocketEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
