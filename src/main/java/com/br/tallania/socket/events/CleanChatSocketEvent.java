package com.br.tallania.socket.events;

import com.br.tallania.entity.Sync;

/**
 * Asks to emit "clean talk" for the pending row.
 */
public class CleanChatSocketEvent {

    private final Sync sync;

    public CleanChatSocketEvent(Sync sync) {
        this.sync = sync;
    }

    public Sync getSync() {
        return sync;
    }
}
