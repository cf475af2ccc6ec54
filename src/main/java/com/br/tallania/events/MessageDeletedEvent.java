package com.br.tallania.events;

import com.br.tallania.entity.MessageChat;

/**
 * Event called when a message was deleted.
 */
public class MessageDeletedEvent {

    private final MessageChat msg;

    public MessageDeletedEvent(MessageChat msg) {
        this.msg = msg;
    }

    public MessageChat getMsg() {
        return msg;
    }
}
