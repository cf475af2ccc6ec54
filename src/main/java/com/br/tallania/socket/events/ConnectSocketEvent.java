package com.br.tallania.socket.events;

/**
 * Asks to open the socket.
 */
public class ConnectSocketEvent {

}
