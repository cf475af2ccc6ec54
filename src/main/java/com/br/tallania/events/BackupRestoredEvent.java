package com.br.tallania.events;

/**
 * Event called to notify that a backup was restored.
 */

public class BackupRestoredEvent {

}
