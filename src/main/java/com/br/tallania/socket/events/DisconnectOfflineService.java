/*
 * Carries no data; the instance's type alone signals the event.
 */
package com.br.tallania.socket.events;

public class DisconnectOfflineService {

    public DisconnectOfflineService() {

    }

}
