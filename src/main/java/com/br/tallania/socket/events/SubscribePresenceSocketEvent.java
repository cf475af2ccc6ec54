package com.br.tallania.socket.events;

/**
 * Asks to emit "subscribe presence" with a profile id.
 */
public class SubscribePresenceSocketEvent {

    private final String idProfile;

    public SubscribePresenceSocketEvent(String idProfile) {
        this.idProfile = idProfile;
    }

    public String getIdProfile() {
        return idProfile;
    }
}
