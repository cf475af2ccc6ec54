package com.br.tallania.socket.events;

import com.br.tallania.entity.Sync;

/**
 * Asks to emit "leave talk" for the pending row.
 */
public class LeaveTalkSocketEvent {

    private final Sync sync;

    public LeaveTalkSocketEvent(Sync sync) {
        this.sync = sync;
    }

    public Sync getSync() {
        return sync;
    }
}
