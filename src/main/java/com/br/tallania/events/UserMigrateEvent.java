package com.br.tallania.events;

/**
 * Event called when a profile migration starts (false) and when the server acknowledged it (true).
 */
public class UserMigrateEvent {

    private final boolean done;

    public UserMigrateEvent(boolean done) {
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }
}
