package com.br.tallania.entity;

import java.util.Date;

/**
 * A day header row in a chat list; its dateSent is the day shown.
 */
public class MessageSeparator extends MessageChat {

    private static final long serialVersionUID = 1L;

    public MessageSeparator(Date date) {
        setDateSent(date);
    }
}
