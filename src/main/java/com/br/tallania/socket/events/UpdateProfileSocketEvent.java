package com.br.tallania.socket.events;

/**
 * Asks to emit "update profile" with the User JSON.
 */
public class UpdateProfileSocketEvent {

    private final String value;

    public UpdateProfileSocketEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
