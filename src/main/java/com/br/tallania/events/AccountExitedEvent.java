package com.br.tallania.events;

/**
 * Event called to notify a logout.
 */

public class AccountExitedEvent {

}
