/*
 * Carries the names of the changed and the failed components to bus subscribers, so a finished
 * sync can still report failures.
 */
package com.dralatec.sync.events;

import java.util.List;

/**
 * Posted on BusProvider when a state sync finishes.
 */
public class StateSyncFinishedEvent {
    private final List<String> mUpdatedComponents;
    private final List<String> mFailedComponents;

    /**
     * The lists are kept as given, not copied, so the poster's later changes to them would show
     * through.
     */
    public StateSyncFinishedEvent(List<String> updatedComponents, List<String> failedComponents) {
        mUpdatedComponents = updatedComponents;
        mFailedComponents = failedComponents;
    }

    /** @return the names of the components whose state the sync changed */
    public List<String> getUpdatedComponents() {
        return mUpdatedComponents;
    }

    /** @return the names of the components that couldn't take the server's state */
    public List<String> getFailedComponents() {
        return mFailedComponents;
    }
}
