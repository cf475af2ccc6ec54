package com.br.tallania.events;

import com.br.tallania.entity.MessageChat;

/**
 * Event called when a message was added to a talk.
 */
public class MessageAddedEvent {

    private final MessageChat msg;

    public MessageAddedEvent(MessageChat msg) {
        this.msg = msg;
    }

    public MessageChat getMsg() {
        return msg;
    }
}
