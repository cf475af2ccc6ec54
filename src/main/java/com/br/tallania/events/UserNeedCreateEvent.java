package com.br.tallania.events;

/**
 * Event called when the user has no profile yet and must create one.
 */
public class UserNeedCreateEvent {

}
