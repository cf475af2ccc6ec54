package com.br.tallania.events;

/**
 * Event called when the server tells whether the user is banned.
 */
public class BannedEvent {

    private final boolean banned;

    public BannedEvent(boolean banned) {
        this.banned = banned;
    }

    public boolean isBanned() {
        return banned;
    }
}
