package com.br.tallania.socket;

import io.socket.client.Socket;

import java.util.concurrent.ExecutorService;

/**
 * Common view of a socket connection: the socket, the executor tied to it, and ways to end it.
 */
public interface SocketInterface {

    /**
     * Return current socket
     *
     * @return actual socket
     */
    Socket getSocket();

    /**
     * Return the executor
     *
     * @return executor of this socket
     */
    ExecutorService getExecutor();

    /**
     * Disconnect socket
     */
    void disconnect();

    /**
     * Start disconnecting the socket
     */
    void startDisconnect();

}
