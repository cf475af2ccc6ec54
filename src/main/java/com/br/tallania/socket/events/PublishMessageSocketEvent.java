package com.br.tallania.socket.events;

import com.br.tallania.entity.Sync;

/**
 * Asks to emit "send message" for the pending row.
 */
public class PublishMessageSocketEvent {

    private final Sync sync;

    public PublishMessageSocketEvent(Sync sync) {
        this.sync = sync;
    }

    public Sync getSync() {
        return sync;
    }
}
