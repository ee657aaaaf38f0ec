/*
 * The contract between a part of the app's state and the sync. A component writes its state under
 * its name, can be cleared, and takes a state back with a three-way result. The default methods
 * check the component's name against the server's list of needed names and write the state only
 * when the name is listed.
 */
package com.dralatec.sync.components;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A part of the app's state, kept in sync with the server under its name.
 * The app implements it and registers it with DralatecSync.
 */
public interface ISyncComponent {
    /**
     * FAILED means the state couldn't be applied; the two FINISHED values tell whether the value
     * changed.
     */
    enum ProcessResult {
        FINISHED_UPDATED,
        FINISHED_NOT_UPDATED,
        FAILED
    }

    String getComponentName();

    /**
     * Puts the component's state into state, under the component's name.
     */
    void applyStateToJSON(JSONObject state);

    void clearState();

    /**
     * Takes the component's state from overrideState. When overrideState is null or lacks the
     * component's name, the component stays as it is.
     * @return FAILED when the state can't be applied
     */
    ProcessResult tryResetState(JSONObject overrideState);

    /**
     * @param neededByServer the names of the components the server needs, or null
     * @return whether the server needs this component's state
     */
    default boolean isComponentNeeded(JSONArray neededByServer) {
        // A null list or a name that isn't listed means the state is not needed; names must match
        // exactly.
        if (neededByServer != null) {
            for (int i = 0; i < neededByServer.length(); i++) {
                if (getComponentName().equals(neededByServer.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts the component's state into result when the server needs it.
     */
    default void tryApplyNeededToJSON(JSONArray neededByServer, JSONObject result) {
        if (isComponentNeeded(neededByServer)) {
            applyStateToJSON(result);
        }
    }
}
