package com.br.tallania.events;

/**
 * Event called when the app runs on an emulator that is blocked.
 */
public class BlockEmulatorEvent {

}
