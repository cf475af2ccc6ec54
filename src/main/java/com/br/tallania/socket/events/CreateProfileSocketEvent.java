package com.br.tallania.socket.events;

import com.br.tallania.entity.Sync;

/**
 * Asks to emit "create profile" for the pending row.
 */
public class CreateProfileSocketEvent {

    private final Sync sync;

    public CreateProfileSocketEvent(Sync sync) {
        this.sync = sync;
    }

    public Sync getSync() {
        return sync;
    }
}
