package com.br.tallania.events;

import com.br.tallania.entity.TalkChat;

/**
 * Event called when a talk changed; the talk may be null.
 */
public class TalkUpdatedEvent {

    private final TalkChat talkChat;

    public TalkUpdatedEvent(TalkChat talkChat) {
        this.talkChat = talkChat;
    }

    public TalkChat getTalkChat() {
        return talkChat;
    }
}
