package com.br.tallania.events;

/**
 * Event called when another profile starts or stops typing to the user.
 */
public class TypingEvent {

    private final String idFrom;
    private final boolean typing;

    public TypingEvent(String idFrom, boolean typing) {
        this.idFrom = idFrom;
        this.typing = typing;
    }

    public String getIdFrom() {
        return idFrom;
    }

    public boolean isTyping() {
        return typing;
    }
}
