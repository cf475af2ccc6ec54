package com.br.tallania.socket.events;

/**
 * Asks to emit "get profile" with the user id.
 */
public class ListenMeSocketEvent {

    private final String value;

    public ListenMeSocketEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
