package com.br.tallania.socket.events;

/**
 * Asks to close the socket; force closes it even while the app is in the foreground.
 */
public class DisconnectSocketEvent {

    private final boolean force;

    public DisconnectSocketEvent(boolean force) {
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }
}
