/*
 * Lazily created singleton. The app writes the resolver field directly and appends components, and
 * getSyncComponents returns the list of components.
 */
package com.dralatec.sync;

import com.dralatec.sync.components.ISyncComponent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds what the app hands in for the state sync: its components and its conflict resolver.
 */
public class DralatecSync {
    /* singleton instance */
    private static DralatecSync sInstance = null;

    public static synchronized DralatecSync getInstance() {
        if (sInstance == null) {
            sInstance = new DralatecSync();
        }
        return sInstance;
    }

    /** Resolves conflicts between the local and the server state; while null, the server wins. */
    public IStateConflictResolver StateConflictResolver = null;

    /**
     * Copy-on-write, so a list that is being walked never changes under the walker when a
     * component registers; a component added twice appears twice.
     */
    private final List<ISyncComponent> mSyncComponents = new CopyOnWriteArrayList<ISyncComponent>();

    /**
     * Registers a part of the app's state, to be kept in sync with the server.
     */
    public void registerSyncComponent(ISyncComponent component) {
        mSyncComponents.add(component);
    }

    /**
     * @return the registered components, in order
     */
    public List<ISyncComponent> getSyncComponents() {
        // Returns the live list, not a copy, so changes made through it show in later calls.
        return mSyncComponents;
    }
}
