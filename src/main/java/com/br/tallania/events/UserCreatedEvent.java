package com.br.tallania.events;

/**
 * Event called when the server created the user's profile.
 */
public class UserCreatedEvent {

}
