package com.br.tallania.socket.events;

/**
 * Asks to emit "typing" with the typing JSON.
 */
public class TypingSocketEvent {

    private final String value;

    public TypingSocketEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
