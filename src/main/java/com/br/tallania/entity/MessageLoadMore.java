package com.br.tallania.entity;

/**
 * The "load more" row at the top of a chat list.
 */
public class MessageLoadMore extends MessageChat {

    private static final long serialVersionUID = 1L;
}
