package com.br.tallania.socket.events;

/**
 * Asks to emit "subscribe user" with a profile id.
 */
public class SubscribeProfileSocketEvent {

    private final String value;

    public SubscribeProfileSocketEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
