package com.br.tallania.socket.events;

/**
 * Asks to emit "report" with the ReportItem JSON.
 */
public class ReportSocketEvent {

    private final String value;

    public ReportSocketEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
