package com.br.tallania.events;

/**
 * Event called to notify that the talks should be cleaned.
 */

public class CleanTalksEvent {

}
