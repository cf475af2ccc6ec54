package com.br.tallania.socket.events;

import com.br.tallania.entity.Sync;

/**
 * Asks to emit "update talk" for the pending row.
 */
public class UpdateTalkSocketEvent {

    private final Sync sync;

    public UpdateTalkSocketEvent(Sync sync) {
        this.sync = sync;
    }

    public Sync getSync() {
        return sync;
    }
}
