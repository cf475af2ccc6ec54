package com.br.tallania.events;

import com.br.tallania.entity.TalkChat;

/**
 * Event called when a talk was deleted.
 */
public class TalkDeletedEvent {

    private final TalkChat talkChat;

    public TalkDeletedEvent(TalkChat talkChat) {
        this.talkChat = talkChat;
    }

    public TalkChat getTalkChat() {
        return talkChat;
    }
}
