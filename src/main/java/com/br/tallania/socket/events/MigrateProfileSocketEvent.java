package com.br.tallania.socket.events;

import com.br.tallania.entity.Sync;

/**
 * Asks to emit "create profile" for a migrated profile.
 */
public class MigrateProfileSocketEvent {

    private final Sync sync;

    public MigrateProfileSocketEvent(Sync sync) {
        this.sync = sync;
    }

    public Sync getSync() {
        return sync;
    }
}
