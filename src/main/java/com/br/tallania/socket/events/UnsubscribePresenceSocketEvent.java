package com.br.tallania.socket.events;

/**
 * Asks to emit "unsubscribe presence" with a profile id.
 */
public class UnsubscribePresenceSocketEvent {

    private final String idProfile;

    public UnsubscribePresenceSocketEvent(String idProfile) {
        this.idProfile = idProfile;
    }

    public String getIdProfile() {
        return idProfile;
    }
}
