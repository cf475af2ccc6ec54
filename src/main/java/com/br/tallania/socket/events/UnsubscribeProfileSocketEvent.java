package com.br.tallania.socket.events;

/**
 * Asks to emit "unsubscribe user" with a profile id.
 */
public class UnsubscribeProfileSocketEvent {

    private final String value;

    public UnsubscribeProfileSocketEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
