/*
 * Carries no data; posting an instance alone signals the event.
 */
package com.br.tallania.socket.events;

public class DeleteAccountSocketEvent {

    public DeleteAccountSocketEvent() {

    }

}
