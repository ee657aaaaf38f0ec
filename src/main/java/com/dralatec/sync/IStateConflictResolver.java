/*
 * The app's hook for when local and server state disagree; the app answers through the callback,
 * possibly later.
 */
package com.dralatec.sync;

import org.json.JSONObject;

/**
 * Implemented by the app to resolve conflicts between its local state and the server's state.
 */
public interface IStateConflictResolver {
    /**
     * REMOTE takes the server's state, LOCAL keeps the device's state, and CUSTOM uses the state
     * passed along with it.
     */
    enum ConflictResolveStrategy {
        REMOTE,
        LOCAL,
        CUSTOM
    }

    interface IStateConflictResolverCallback {
        /**
         * @param strategy which state wins
         * @param resolvedState the state to use with CUSTOM
         */
        void onResolve(ConflictResolveStrategy strategy, JSONObject resolvedState);
    }

    /**
     * Must end with a call to callback.onResolve, now or later, or no later sync runs.
     * @param stateDiff the differences, as described in StateSyncer's getStateDiff
     */
    void resolveConflict(JSONObject serverState, JSONObject currentState, JSONObject stateDiff, IStateConflictResolverCallback callback);
}
