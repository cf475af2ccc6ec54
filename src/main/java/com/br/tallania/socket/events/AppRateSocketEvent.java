package com.br.tallania.socket.events;

/**
 * Asks to emit "appRate" with the rating the user gave.
 */
public class AppRateSocketEvent {

    private final float value;

    public AppRateSocketEvent(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
