package com.br.tallania.entity;

/**
 * Unread messages, and the number of talks that hold them.
 */
public class UnreadCount {

    private final long totalMessages;
    private final long totalTalks;

    public UnreadCount(long totalMessages, long totalTalks) {
        this.totalMessages = totalMessages;
        this.totalTalks = totalTalks;
    }

    public long getTotalMessages() {
        return totalMessages;
    }

    public long getTotalTalks() {
        return totalTalks;
    }
}
