package com.br.tallania.events;

import com.br.tallania.entity.TalkChat;

/**
 * Event called when a talk was added.
 */
public class TalkAddedEvent {

    private final TalkChat talkChat;

    public TalkAddedEvent(TalkChat talkChat) {
        this.talkChat = talkChat;
    }

    public TalkChat getTalkChat() {
        return talkChat;
    }
}
