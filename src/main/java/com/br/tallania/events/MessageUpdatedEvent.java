package com.br.tallania.events;

import com.br.tallania.entity.MessageChat;

/**
 * Event called when a message changed (status, upload, download).
 */
public class MessageUpdatedEvent {

    private final MessageChat msg;

    public MessageUpdatedEvent(MessageChat msg) {
        this.msg = msg;
    }

    public MessageChat getMsg() {
        return msg;
    }
}
