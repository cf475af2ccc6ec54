package com.br.tallania.socket.events;

/**
 * Asks to emit "search" with the search JSON.
 */
public class SearchSocketEvent {

    private final String value;

    public SearchSocketEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
