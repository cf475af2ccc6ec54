package com.br.tallania.events;

/**
 * Event called when the server acknowledged a change of the profile's active state.
 */
public class DeactivateProfileEvent {

    private final boolean active;
    private final boolean success;

    public DeactivateProfileEvent(boolean active, boolean success) {
        this.active = active;
        this.success = success;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSuccess() {
        return success;
    }
}
