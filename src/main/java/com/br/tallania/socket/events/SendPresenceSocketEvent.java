package com.br.tallania.socket.events;

import com.br.tallania.entity.Presence;

/**
 * Asks to emit "presence" with the user's presence.
 */
public class SendPresenceSocketEvent {

    private final Presence presence;

    public SendPresenceSocketEvent(Presence presence) {
        this.presence = presence;
    }

    public Presence getPresence() {
        return presence;
    }
}
