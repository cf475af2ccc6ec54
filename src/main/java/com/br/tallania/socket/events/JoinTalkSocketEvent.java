package com.br.tallania.socket.events;

import com.br.tallania.entity.Sync;

/**
 * Asks to emit "join talk" for the pending row.
 */
public class JoinTalkSocketEvent {

    private final Sync sync;

    public JoinTalkSocketEvent(Sync sync) {
        this.sync = sync;
    }

    public Sync getSync() {
        return sync;
    }
}
