package com.dralatec.sync.events;

/**
 * Posted on BusProvider when a state sync starts.
 */
public class StateSyncStartedEvent {
}
