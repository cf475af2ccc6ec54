/*
 * Wraps one FCM RemoteMessage so it can travel as an event; the getter returns it unchanged.
 */
package com.br.tallania.socket.events;

import com.google.firebase.messaging.RemoteMessage;

/**
 * A push message received through FCM.
 */
public class ReceiveGCMSocketEvent {

    private final RemoteMessage remoteMessage;

    public ReceiveGCMSocketEvent(RemoteMessage remoteMessage) {
        this.remoteMessage = remoteMessage;
    }

    public RemoteMessage getRemoteMessage() {
        return remoteMessage;
    }
}
