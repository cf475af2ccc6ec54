package com.br.tallania.events;

/**
 * Event called when the server asks for a newer app version.
 */
public class UpdateAppEvent {

}
