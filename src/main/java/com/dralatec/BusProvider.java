/*
 * Holds the single Otto bus, built when the class loads, that the library posts to and apps
 * register on.
 */
package com.dralatec;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Gives the one event bus on which the library posts its events.
 * Events are posted from background threads, so the bus enforces no thread.
 */
public class BusProvider {
    private static final Bus sBus = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return sBus;
    }
}
