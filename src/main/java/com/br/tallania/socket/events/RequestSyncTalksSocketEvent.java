package com.br.tallania.socket.events;

import com.br.tallania.entity.Sync;

/**
 * Asks to emit "sync talk" for the pending row.
 */
public class RequestSyncTalksSocketEvent {

    private final Sync sync;

    public RequestSyncTalksSocketEvent(Sync sync) {
        this.sync = sync;
    }

    public Sync getSync() {
        return sync;
    }
}
