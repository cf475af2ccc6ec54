package com.br.tallania.events;

/**
 * Event called when the user's own profile changed.
 */
public class UpdateMeEvent {

}
