/*
 * Carries a request to change the profile's active state: value is the JSON payload to emit, and
 * userId and active travel beside it, all fixed by the constructor.
 */
package com.br.tallania.socket.events;

/**
 * Asks to emit "deactivate profile" with the JSON {"id", "ac"}.
 */
public class DeactiveProfileSocketEvent {

    private final String value;
    private final String userId;
    private final boolean active;

    public DeactiveProfileSocketEvent(String value, String userId, boolean active) {
        this.value = value;
        this.userId = userId;
        this.active = active;
    }

    public String getValue() {
        return value;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isActive() {
        return active;
    }
}
