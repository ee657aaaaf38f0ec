/*
 * Keeps the local state of the registered sync components in line with a copy held on the server,
 * and relays live events about state changes to it. sync() refuses to run twice or without a UID;
 * startSyncStrategy then either pushes local state straight to the server or starts
 * AsyncStateSyncer, which posts to the connect URL and reconciles its "state" and "needed" answer,
 * diffing against a saved dump and an optional conflict resolver when events are queued. sendEvent
 * sends an event at once only when the cache is empty, state is synced and a UID exists; otherwise
 * it queues the event, and processCache sends queued events one at a time through
 * AsyncLiveEventSender. The flags mSomeoneIsSyncing, mStateSynced and mIsProcessingCache are
 * shared by these threads: a dump of local state is saved on disconnect or when the first event
 * enters an empty cache, and marking state synced deletes it. Outcomes are posted on the bus and
 * also sent as Highway events.
 */
package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.CacheStorage;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUidType;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the heart of the state sync.
 * It keeps the client's local state in sync with the state stored on the server,
 * and sends live events about state changes to the server.
 */
public class StateSyncer {
    //tag for debug
    private static final String TAG = "DRALATEC StateSyncer";

    /*private static definitions for building JSON <stateSync> package to send to the server*/
    private static final String SYNC_NEEDED_JSON = "needed";
    /**
     * With SYNC_NEEDED_JSON, names the two fields syncState reads from the connect response: this
     * one the server's state object, the other the array each component checks to decide what the
     * server still needs.
     */
    private static final String SYNC_STATE_JSON  = "state";

    /** constants **/
    private static final String STATE_SYNC_REL_URL = "hotlanes/state";
    /**
     * Connect and live paths are turned into full URLs by HighwayConfig.getFullUrl; the send path
     * is handed to HighwayUtils.postCustomRequest as it stands.
     */
    private static final String STATE_SYNC_CONNECT_URL = STATE_SYNC_REL_URL + "/connect";
    private static final String STATE_SYNC_LIVE_EVENT_URL = STATE_SYNC_REL_URL + "/live";
    private static final String STATE_SYNC_SEND_DATA_URL = STATE_SYNC_REL_URL + "/send";

    /** Dralatec Events Events **/
    public static final String STATE_SYNC_STARTED = "state_sync_started";
    /**
     * These names go out through DralatecHighway.sendEvent from the fire methods, alongside the
     * matching bus events.
     */
    public static final String STATE_SYNC_FINISHED = "state_sync_finished";
    public static final String STATE_SYNC_FAILED = "state_sync_failed";

    /**
     * KeyValueStorage keys for the last UID used for sync, a flag that a social UID has been seen
     * (any non-empty value counts as set), and the JSON text of the saved state dump.
     */
    private static final String DB_KEY_DRALATEC_UID = "dralatec.sync.uid";
    private static final String DB_KEY_SOCIAL_UID_ARRIVED = "dralatec.sync.social.uid.arrived";
    private static final String DB_KEY_STATE_DUMP = "dralatec.sync.state.dump";

    /* singleton instance */
    private static StateSyncer sInstance = null;

    /**
     * Gets the singleton instance of this class
     * @return instance of this class
     */
    public static StateSyncer getInstance() {
        // Creation happens under the class lock so concurrent first calls build a single instance;
        // the constructor reads KeyValueStorage, so the first call does storage reads.
        synchronized (StateSyncer.class) {
            if (sInstance == null) {
                sInstance = new StateSyncer();
            }
        }
        return sInstance;
    }

    /**
     * Set by sync() and cleared where an attempt ends, including failures and networkDisconnected;
     * while true, further sync() calls return at once.
     */
    private boolean mSomeoneIsSyncing = false;
    /**
     * While false, sendEvent queues events and processCache refuses to drain the queue, so nothing
     * is sent live during a sync.
     */
    private boolean mStateSynced = false;
    /**
     * Becomes true the first time state is marked synced and false again on disconnect;
     * startSyncStrategy uses it to pick the clear-and-push path for a social UID.
     */
    private boolean mSyncedInSession = false;
    /**
     * Allows only one cached event in flight; AsyncLiveEventSender clears it when a cached send
     * ends, and processCache clears it when the cache has nothing left.
     */
    private boolean mIsProcessingCache = false;
    private CacheStorage mLiveEventsCache = null;
    /**
     * Null until a UID is stored, which makes isUidChanged report no change on a first run.
     */
    private String mSavedUID = null;
    /**
     * Mirrors DB_KEY_SOCIAL_UID_ARRIVED so the flag survives restarts.
     */
    private boolean mSocialUIDArrived = false;

    /*
     private ctor
    */
    private StateSyncer() {
        // Queued live events live in this CacheStorage; events are wrapped by createCachedObject
        // before being stored or sent.
        mLiveEventsCache = new CacheStorage("SYNCLiveEvents", "sync.event.");
        String savedUid = KeyValueStorage.getValue(DB_KEY_DRALATEC_UID);
        // An empty stored value leaves mSavedUID null, so it is treated as no previous UID.
        if (!TextUtils.isEmpty(savedUid)) {
            mSavedUID = savedUid;
        }

        loadSocialUIDArrived();
    }

    /**
     * Starts a state sync.
     * State sync is an attempt to sync between client local state and the state that is stored on the server
     */
    public synchronized void sync() {
        // The method is synchronized, so this check and setting the flag below cannot interleave
        // with another sync() call.
        if (mSomeoneIsSyncing) {
            DralatecUtils.LogDebug(TAG, "Couldn't start state sync, since it's already running");
            return ;
        }

        // Without a UID the attempt returns before touching any flag, so a later call can start
        // normally once the UID exists.
        if (TextUtils.isEmpty(DralatecHighway.getInstance().getDralatecUID())) {
            DralatecUtils.LogDebug(TAG, "Unable to start State sync without a UID, waiting for connection");
            return;
        }

        // Marking state unsynced first makes concurrent sendEvent calls queue their events until
        // this sync ends.
        setStateSynced(false);

        mSomeoneIsSyncing = true;

        startSyncStrategy();
    }

    /**
     * Sends live events to server.
     * It is called when we need to send an alert from client to server in real time (if possible).
     * We use cache to ensure that all the events will be sent to server not matter if the connection
     * between the client and server was lost.
     * The method takes care of caching if the event doesn't succeed.
     */
    public void sendEvent(final String eventName, final JSONObject eventExtra) {
        DralatecUtils.LogDebug(TAG, "Trying to send event: " + eventName + " with extra info: " + eventExtra);
        // Building and sending run on a fresh thread so the caller never waits; a direct send then
        // hops again into an AsyncTask.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // buildEventJSON yields null when the default post data cannot be built or a JSON
                // put fails; the event is then dropped.
                JSONObject eventJSON = buildEventJSON(eventName, eventExtra);
                if (eventJSON == null) {
                    DralatecUtils.LogError(TAG, "(sendEvent) Couldn't build event dictionary. Stopping send!");
                    return;
                }

                /*As long as our cache is not empty we put the event in cache
                  If we are waiting for state sync to finish, then let's accumulate the events so they'll
                  be sent when we're done with the sync. If we are already done with dump, we need to check
                  if UID is not empty so we could send. Otherwise we'll push it to cache.
                */
                if (!mLiveEventsCache.isEmpty() || !mStateSynced || TextUtils.isEmpty(DralatecHighway.getInstance().getDralatecUID())) {
                    // wakeUp true makes putToCache try to drain the queue right away, which only
                    // goes ahead if state is synced and no drain is running.
                    putToCache(eventJSON, true);
                } else {
                    // fromCache false tells the sender to queue the event if the send fails,
                    // instead of treating it as a cached item.
                    HighwayUtils.asyncTaskExecute(new AsyncLiveEventSender(), eventJSON, false);
                }
            }
        }).start();
    }

    /**
     * Call this method when our network has been disconnects
     */
    public void networkDisconnected() {
        // Clearing both flags lets the next sync() start at once after reconnect and keeps
        // startSyncStrategy off the social clear-and-push path until a sync succeeds again.
        mSyncedInSession = false;
        mSomeoneIsSyncing = false;

        // With state unsynced, events sent while offline are queued.
        setStateSynced(false);

        // saveDump writes only when no dump exists, so a snapshot taken earlier is kept.
        saveDump();
    }

    private synchronized void startSyncStrategy() {
        // The started event is fired before any branch, including the branches that finish without
        // a network round trip.
        fireStateSyncStarted();

        // A null saved UID counts as unchanged, so the first run always takes the else branch.
        if (isUidChanged()) {
            /* Client UID has changed since last connection
             * This could happen when device!=social and when device==social and dev!=social.
             * I.e. when client has no Social id and then logged in OR
             * when client Social id changed
             */
            saveUID();
            // A device-only UID replacing a stored one: local state is pushed to the server as is
            // and the sync is reported with no component updated; no connect request is made.
            if (DralatecHighway.getInstance().getUIDType() == HighwayUidType.DEVICE_ONLY) {
                DralatecUtils.LogDebug(TAG, "Got a device uid while having a UID already");

                sendCurrentStateToServer();

                fireStateSyncFinishedNoneUpdated();
            } else {
                // Any other UID type after a change fetches the server state and reconciles it in
                // the background.
                refreshState();
            }
        } else {
            // First run: remember the current UID so later calls can detect a change.
            if (TextUtils.isEmpty(mSavedUID)) {
                saveUID();
            }

            // All four must hold: a social UID already seen, a sync already done this session, and
            // a social UID now in use with social connect; otherwise the server state is fetched.
            if (hasSocialUIDArrived() && mSyncedInSession && DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL
                    && DralatecHighway.getInstance().isSocialConnect()) {
                // Clearing comes before sendCurrentStateToServer, so the state pushed is what each
                // component writes after its clearState; every component is then reported updated.
                clearCurrentState();

                sendCurrentStateToServer();

                fireStateSyncFinishedAllUpdated();
            } else {
                refreshState();
            }
        }

        // The flag is set only after branching, so the first sync with a social UID sees
        // hasSocialUIDArrived false and takes the refresh path; later syncs in the same session
        // may take the clear-and-push path.
        if (DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL) {
            flagSocialUIDArrived();
        }
    }

    private void clearCurrentState() {
        DralatecUtils.LogDebug(TAG, "Clearing local state!");

        // Each registered component resets its own data, in the order getSyncComponents returns
        // them.
        for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            component.clearState();
        }
    }

    private void sendCurrentStateToServer() {
        JSONObject currentState = getCurrentState();

        DralatecUtils.LogDebug(TAG, "Overriding state on server and clearing events " + currentState);

        // sendStateToServer posts asynchronously and skips an empty object; its outcome is only
        // logged, so the lines below run whatever the result.
        sendStateToServer(currentState);

        // Queued events are dropped, not replayed, once the full state has been pushed.
        mLiveEventsCache.purge();

        // Marking synced also deletes the dump; both steps and the flag release happen in this
        // call, unlike refreshState, which finishes later.
        setStateSynced(true);

        mSomeoneIsSyncing = false;
    }

    private void refreshState() {
        // No arguments are passed; all work happens in doInBackground.
        HighwayUtils.asyncTaskExecute(new AsyncStateSyncer());
    }

    private void saveUID() {
        // Persisting the UID lets isUidChanged compare against it after a restart.
        mSavedUID = DralatecHighway.getInstance().getDralatecUID();
        KeyValueStorage.setValue(DB_KEY_DRALATEC_UID, mSavedUID);
    }

    private void saveDump() {
        // An existing dump is kept, so the stored snapshot stays the one taken when events first
        // began to queue or the network first dropped.
        if (!isStateDumped()) {
            JSONObject stateDump = getCurrentState();

            DralatecUtils.LogDebug(TAG, "Saving state dump " + stateDump.toString());
            KeyValueStorage.setValue(DB_KEY_STATE_DUMP, stateDump.toString());
        }
    }

    private JSONObject getCurrentState() {
        JSONObject currentState = new JSONObject();
        // Components write into one shared object; JSONObject.put overwrites, so if two components
        // used the same key the later one in the list would win.
        for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            component.applyStateToJSON(currentState);
        }
        return currentState;
    }

    /**
     * Reads and deletes in one step; returns null when nothing is stored or the stored text is not
     * valid JSON.
     */
    private JSONObject removeDump() {
        JSONObject stateDump = null;

        String dumpStr = KeyValueStorage.getValue(DB_KEY_STATE_DUMP);
        if (!TextUtils.isEmpty(dumpStr)) {
            try {
                stateDump = new JSONObject(dumpStr);
                DralatecUtils.LogDebug(TAG, "State dump loaded " + stateDump.toString());
            } catch (JSONException e) {
                DralatecUtils.LogDebug(TAG, "Unable to load dump from storage: " + e.getLocalizedMessage());
            }
        }

        DralatecUtils.LogDebug(TAG, "Clearing state dump");
        // The key is deleted even when parsing failed, so unreadable text is not read again.
        KeyValueStorage.deleteKeyValue(DB_KEY_STATE_DUMP);

        return stateDump;
    }

    private boolean isStateDumped() {
        String dumpStr = KeyValueStorage.getValue(DB_KEY_STATE_DUMP);
        return !TextUtils.isEmpty(dumpStr);
    }

    /*
     Returns whether the client UID has changed since last connected
    */
    private boolean isUidChanged() {
        // In the sync path the current UID was already checked non-empty before this runs.
        return mSavedUID != null && !DralatecHighway.getInstance().getDralatecUID().equals(mSavedUID);
    }

    private void putToCache(JSONObject eventJSON, boolean wakeUp) {
        // With the cache disabled the event is only logged and is lost.
        if (mLiveEventsCache.isDisabled()) {
            DralatecUtils.LogDebug(TAG, "Live events cache are disabled, dumping event " + eventJSON.toString());
        } else {
            // The dump is taken as the first event enters an empty cache, so conflict handling can
            // later compare the server against the state at that moment.
            if (mLiveEventsCache.isEmpty()) {
                saveDump();
            }

            mLiveEventsCache.putToCache(eventJSON);

            // Failure paths in the sender pass false, so a failed event is stored without an
            // immediate retry of the same send.
            if (wakeUp) {
                processCache();
            }
        }
    }

    private synchronized void processCache() {
        // Draining waits for a finished sync and allows one send at a time; events queued during a
        // sync stay until something calls processCache after state is synced.
        if (mIsProcessingCache || !mStateSynced) {
            DralatecUtils.LogDebug(TAG, "Couldn't get lock to process cache. Someone else is doing it already.");
            return ;
        }

        mIsProcessingCache = true;
        // A null result means the cache has nothing to send, and the lock flag is released in the
        // else branch.
        JSONObject eventJSON = mLiveEventsCache.getNextCachedObject();
        if (eventJSON != null) {
            DralatecUtils.LogDebug(TAG, "Processing cached event: " + eventJSON);

            // Each cached event passes through HighwayUtils.changeOldDataOnEvent before it is
            // resent.
            HighwayUtils.changeOldDataOnEvent(eventJSON);
            // fromCache true: success removes the event and chains the next processCache call;
            // failure only releases the flag, leaving the event queued.
            HighwayUtils.asyncTaskExecute(new AsyncLiveEventSender(), eventJSON, true);
        } else {
            mIsProcessingCache = false;
        }
    }


    /*
     Functions that send events to server
     */
    private JSONObject buildEventJSON(String eventName, JSONObject eventExtra) {
        // A null extra becomes an empty object so the "extra" field is always present.
        if (eventExtra == null) {
            eventExtra = new JSONObject();

            DralatecUtils.LogDebug(TAG, "No extra info for event: " + eventName);
        }

        JSONObject object = null;

        try {
            // generateDefaultHighwayJSON supplies the base body; "name" and "extra" are added on
            // top of it.
            JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
            if (postData == null) {
                DralatecUtils.LogError(TAG, "Couldn't build event postData.");
            } else {
                postData.put("name", eventName);
                postData.put("extra", eventExtra);

                // The post data is wrapped as a cached object; sendLiveEvent reads it back from
                // the wrapper's "postData" field, so the wrapper is what gets stored and passed
                // around.
                object = mLiveEventsCache.createCachedObject(postData);
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't build event postData. error: " + e.getLocalizedMessage());
        }


        return object;
    }

    /**
     * Parameters follow the asyncTaskExecute calls: params[0] is the cached-object wrapper and
     * params[1] is a Boolean telling whether it came from the cache.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncLiveEventSender extends AsyncTask<Object, Object, Object> {
        @Override
        protected String doInBackground(Object... params) {
            sendLiveEvent((JSONObject) params[0], (Boolean) params[1]);
            return null;
        }

        private void sendLiveEvent(JSONObject eventJSON, boolean fromCache) {
            try {
                // A null response from NetUtils.post is handled like a failed send below.
                HttpResponse resp = NetUtils.post(eventJSON.getJSONObject("postData"), HighwayConfig.getInstance().getFullUrl(STATE_SYNC_LIVE_EVENT_URL));
                if (resp != null) {
                    // Only status 200 counts as delivered.
                    if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        DralatecUtils.LogDebug(TAG, "Got a success response for sendEvent!");

                        if (fromCache) {
                            // Removal happens only after a confirmed 200, then the lock is
                            // released and the next event pulled, so the cache drains one event
                            // per round trip.
                            mLiveEventsCache.removeFromCache(eventJSON);

                            mIsProcessingCache = false;
                            processCache();
                        }
                    } else {
                        DralatecUtils.LogDebug(TAG, "Something went wrong with sendEvent. Got response: " +
                                resp.getStatusLine().getStatusCode() + " " + resp.getStatusLine().getReasonPhrase());

                        // A failed cached event stays queued; the flag is released but no retry is
                        // scheduled here.
                        if (fromCache) {
                            mIsProcessingCache = false;
                        } else {
                            // A failed direct send is queued without waking the cache, so it waits
                            // for the next drain.
                            putToCache(eventJSON, false);
                        }
                    }
                } else if (fromCache) {
                    mIsProcessingCache = false;
                } else {
                    putToCache(eventJSON, false);
                }
            } catch (Exception ex) {
                // Exceptions, including a missing "postData" field, take the same route as a
                // non-200 answer.
                if (fromCache) {
                    mIsProcessingCache = false;
                } else {
                    putToCache(eventJSON, false);
                }
                DralatecUtils.LogError(TAG, ex.toString());
            }
        }
    }

    /**
     * Runs the connect handshake and reconciliation off the main thread.
     */
    private class AsyncStateSyncer extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            syncState();
            return null;
        }

        private void syncState() {
            // No network ends the attempt with a SERVER_ERROR code and releases the flag so sync()
            // can be called again.
            if (!NetworkStateReceiver.isNetworkAvailable()) {
                fireStateSyncFailed(StateSyncErrorCode.SERVER_ERROR, "Unable to perform state sync since network is unavailable");
                mSomeoneIsSyncing = false;
                return;
            }

            // When true, the finally block leaves mSomeoneIsSyncing set, because the conflict path
            // releases it itself, possibly later from the resolver callback.
            boolean resolvingConflicts = false;
            try {
                JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
                HttpResponse response = NetUtils.post(postData, HighwayConfig.getInstance().getFullUrl(STATE_SYNC_CONNECT_URL));
                // A null response or any status other than 200 goes to the error branch.
                if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    String result = EntityUtils.toString(entity);
                    DralatecUtils.LogDebug(TAG, "(AsyncStateSyncer) Got a success response from server with data: " + result);

                    JSONObject stateSyncConnectJSON = new JSONObject(result);

                    // optJSONObject and optJSONArray return null for missing fields, and those
                    // nulls are passed on to the components.
                    JSONObject serverState = stateSyncConnectJSON.optJSONObject(SYNC_STATE_JSON);
                    JSONArray neededState = stateSyncConnectJSON.optJSONArray(SYNC_NEEDED_JSON);


                    /* client might receive all components as needed when server DB is empty or
                       when UID changed
                    */
                    if (!allComponentsNeeded(neededState) && !mLiveEventsCache.isEmpty()) {
                        DralatecUtils.LogDebug(TAG, "There are conflicts between local state and remote state, trying to resolve");

                        // Conflicts are handled only when the server does not need every component
                        // and events are queued; if the server needs all components, its state is
                        // adopted and the queue dropped.
                        handleServerClientConflicts(serverState, neededState);

                        resolvingConflicts = true;
                    } else {
                        // With no conflict the server state wins outright and queued events are
                        // discarded.
                        sendReceiveState(serverState, neededState);

                        if (!mLiveEventsCache.isEmpty()) {
                            mLiveEventsCache.purge();
                        }

                        setStateSynced(true);
                    }
                } else {
                    // -1 stands in the message when there was no response at all.
                    int responseCode = response != null ? response.getStatusLine().getStatusCode() : -1;
                    fireStateSyncFailed(StateSyncErrorCode.SERVER_ERROR, "Got a server error or status code different than 200 or no response: " + responseCode);
                }
            } catch (Exception ex) {
                // Any exception, including a parse error on the response body, fails the attempt
                // with GENERAL_ERROR.
                fireStateSyncFailed(StateSyncErrorCode.GENERAL_ERROR, "Unable to sync state " + ex.getLocalizedMessage());
            } finally {
                if (!resolvingConflicts) {
                    mSomeoneIsSyncing = false;
                }
            }
        }

        /**
         * Stops at the first component that is not needed; with no components registered the
         * result is true.
         */
        private boolean allComponentsNeeded(JSONArray neededByServer) {
            boolean allNeeded = true;

            for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
                if (!component.isComponentNeeded(neededByServer)) {
                    allNeeded = false;
                    break;
                }
            }

            return allNeeded;
        }

        private void sendReceiveState(JSONObject overrideState, JSONArray neededByServer) {
            // Needed data is sent before local state is overwritten, so what goes to the server is
            // read from the pre-reset state.
            sendNeededToServer(neededByServer);

            overrideLocalState(overrideState);
        }

        private void overrideLocalState(JSONObject overrideState) {
            DralatecUtils.LogDebug(TAG, "Resetting local state with state " + overrideState);

            List<String> updatedComponents = new ArrayList<String>();
            List<String> failedComponents = new ArrayList<String>();

            for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
                // Each component tries to reset itself from the server state; FAILED and
                // FINISHED_UPDATED results are recorded by name, any other result counts as
                // neither.
                ISyncComponent.ProcessResult processResult = component.tryResetState(overrideState);
                if (processResult == ISyncComponent.ProcessResult.FAILED) {
                    failedComponents.add(component.getComponentName());
                } else if (processResult == ISyncComponent.ProcessResult.FINISHED_UPDATED) {
                    updatedComponents.add(component.getComponentName());
                }
            }

            // Failure is reported only when every component failed; for example with three
            // components and two failures, the finished event lists two failed. With no components
            // both sizes are 0, so failure is reported.
            if (failedComponents.size() == DralatecSync.getInstance().getSyncComponents().size()) {
                fireStateSyncFailed(StateSyncErrorCode.UPDATE_STATE_ERROR, "Unable to update state for: " + failedComponents.toString());
            } else {
                fireStateSyncFinished(updatedComponents, failedComponents);
            }
        }

        private void handleServerClientConflicts(JSONObject serverState, JSONArray neededByServer) {
            // removeDump consumes the dump, so it is compared only once.
            JSONObject stateDump = removeDump();
            if (stateDump != null) {
                JSONObject dumpDiff = getStateDiff(serverState, stateDump);
                // getStateDiff returns null when nothing differs, so null or empty means the
                // server still holds the dumped state.
                if (dumpDiff == null || dumpDiff.length() == 0) {
                    /* We've got server state and local state. We have a cache, but the local dump is the same as the
                       version on the server.
                       We send all our events that accumulated in cache to the server.
                    */
                    DralatecUtils.LogDebug(TAG, "State has not changed since last live, sending my cache");

                    // State is marked synced before processCache, otherwise the drain would be
                    // refused; here queued events are replayed rather than dropped.
                    setStateSynced(true);

                    processCache();

                    sendNeededToServer(neededByServer);

                    fireStateSyncFinishedNoneUpdated();

                    // Released here because resolvingConflicts keeps the finally block from doing
                    // it.
                    mSomeoneIsSyncing = false;
                } else {
                    DralatecUtils.LogDebug(TAG, "State has changed since last live, will resolve against current state");

                    resolveConflictAgainstCurrentState(serverState, neededByServer);
                }
            } else {
                /* That's a weird situation...
                   We have something to send to the server, but we're still not dumped.
                   We should never get here, but if we do, we'll walk through the regular conflict resolver
                */
                DralatecUtils.LogDebug(TAG, "That's weird no dump but have cached events, will resolve against current state");

                // Without a dump, the server is compared against the components' current state
                // instead.
                resolveConflictAgainstCurrentState(serverState, neededByServer);
            }
        }

        private void resolveConflictAgainstCurrentState(final JSONObject serverState, final JSONArray neededByServer) {
            final JSONObject currentState = getCurrentState();
            // The diff is between the server state and the components' present JSON, not the dump.
            final JSONObject stateDiff = getStateDiff(serverState, currentState);

            if (stateDiff != null && stateDiff.length() > 0) {
                DralatecUtils.LogDebug(TAG, "Remote state is different than the local state, resolving via resolver");

                // The resolver may answer later, so this method returns at once and
                // mSomeoneIsSyncing stays set until onResolve runs.
                if (DralatecSync.getInstance().StateConflictResolver != null) {
                    DralatecSync.getInstance().StateConflictResolver.resolveConflict(serverState, currentState, stateDiff, new IStateConflictResolver.IStateConflictResolverCallback() {
                        @Override
                        public void onResolve(IStateConflictResolver.ConflictResolveStrategy strategy, JSONObject resolvedState) {
                            // REMOTE adopts the server state; LOCAL pushes local state and reports
                            // nothing updated; any other strategy pushes resolvedState and applies
                            // it locally.
                            if (strategy == IStateConflictResolver.ConflictResolveStrategy.REMOTE) {
                                DralatecUtils.LogDebug(TAG, "Conflict resolved with server state");

                                /* the remote state was chosen - apply it locally */
                                sendReceiveState(serverState, neededByServer);

                                mLiveEventsCache.purge();
                            } else if (strategy == IStateConflictResolver.ConflictResolveStrategy.LOCAL) {
                                DralatecUtils.LogDebug(TAG, "Conflict resolved with local state");

                                /* the local state was chosen - send it to the server */
                                sendStateToServer(currentState);

                                mLiveEventsCache.purge();

                                fireStateSyncFinishedNoneUpdated();
                            } else {
                                DralatecUtils.LogDebug(TAG, "Conflict resolved with custom state");

                                /* a custom state was given - send it to the server and apply it locally */
                                sendStateToServer(resolvedState);

                                mLiveEventsCache.purge();

                                // overrideLocalState fires the finished or failed event itself.
                                overrideLocalState(resolvedState);
                            }

                            // Marking synced and releasing the flag happen inside the callback,
                            // since the outer method has already returned.
                            setStateSynced(true);

                            mSomeoneIsSyncing = false;
                        }
                    });
                    return;
                } else {
                    /* no state conflict resolution means that we go with what the server had */
                    DralatecUtils.LogDebug(TAG, "No resolver was found using server state");

                    // Without a resolver the server state wins.
                    sendReceiveState(serverState, neededByServer);

                    mLiveEventsCache.purge();
                }
            } else {
                DralatecUtils.LogDebug(TAG, "WOW! the state on the server is exactly the same as the local one");

                // Identical states: only the needed data is sent and queued events are dropped.
                sendNeededToServer(neededByServer);

                mLiveEventsCache.purge();

                fireStateSyncFinishedNoneUpdated();
            }

            // Reached only by the no-resolver and no-difference branches; the resolver branch
            // returns earlier.
            setStateSynced(true);

            mSomeoneIsSyncing = false;
        }

        /**
         * Diffs two objects over the union of their keys, recursing into objects and arrays. For
         * remote {"a":1,"b":{"c":2}} and local {"a":1,"b":{"c":3},"d":4} the result is
         * {"b":{"c":{"remote":2,"local":3}},"d":{"local":4}}; equal states give null.
         */
        private JSONObject getStateDiff(JSONObject remote, JSONObject local) {
            JSONObject result = new JSONObject();

            try {
                HashSet<String> mergedKeys = new HashSet<String>();
                mergedKeys.addAll(getKeysJSON(remote));
                mergedKeys.addAll(getKeysJSON(local));

                for (String key : mergedKeys) {
                    Object aValue = remote.opt(key);
                    Object bValue = local.opt(key);

                    /* if one of them is null, then add diff obj and continue */
                    if (aValue == null || bValue == null) {
                        // A key on one side only gets a merge object holding just that side,
                        // because putting a null value into a JSONObject removes the key.
                        result.put(key, createMergeObject(aValue, bValue));
                        continue;
                    }

                    if (aValue instanceof JSONObject && bValue instanceof JSONObject) {
                        JSONObject diffValues = getStateDiff((JSONObject) aValue, (JSONObject) bValue);
                        // Equal nested objects diff to null, so the key is left out.
                        if (diffValues != null) {
                            result.put(key, diffValues);
                        }

                    /* if both are JSONArray */
                    } else if (aValue instanceof JSONArray && bValue instanceof JSONArray) {
                        JSONArray aArr = (JSONArray) aValue;
                        JSONArray bArr = (JSONArray) bValue;

                        JSONArray arrDiff = getJSONArrayDiff(aArr, bArr);
                        if (arrDiff != null) {
                            result.put(key, arrDiff);
                        }

                    /* if they are simple values */
                    } else {
                        if (!aValue.equals(bValue)) {
                            result.put(key, createMergeObject(aValue, bValue));
                        }
                    }
                }
            } catch (Exception e) {
                // Callers treat null as no difference, so an exception here leads down the same
                // path as equal states.
                DralatecUtils.LogError(TAG, "Problem while creating diff state, stopping");
                return null;
            }

            if (result.length() == 0) {
                result = null;
            }

            return result;
        }

        /**
         * Compares items by position. For remote [1,2] and local [1,3,5] the result is
         * [{"remote":2,"local":3},{"local":5}]; equal positions are skipped, so result indices do
         * not match source indices.
         */
        private JSONArray getJSONArrayDiff(JSONArray remoteArr, JSONArray localArr) throws JSONException {
            JSONArray resultArr = new JSONArray();
            int maxLength = Math.max(remoteArr.length(), localArr.length());

            for (int i=0; i<maxLength; i++) {
                Object remoteItem = null;
                if (remoteArr.length() > i) {
                    remoteItem = remoteArr.get(i);
                }
                Object localItem = null;
                if (localArr.length() > i) {
                    localItem = localArr.get(i);
                }

                /* if one of them is null, then add diff obj and continue */
                if (remoteItem == null || localItem == null) {
                    resultArr.put(createMergeObject(remoteItem, localItem));
                    continue;
                }

                /* if both are JSONObject */
                if (remoteItem instanceof JSONObject && localItem instanceof JSONObject) {
                    JSONObject diffValues = getStateDiff((JSONObject) remoteItem, (JSONObject) localItem);
                    if (diffValues != null) {
                        resultArr.put(diffValues);
                    }

                /* if both are JSONArray */
                } else if (remoteItem instanceof JSONArray && localItem instanceof JSONArray) {
                    JSONArray aArr = (JSONArray) remoteItem;
                    JSONArray bArr = (JSONArray) localItem;

                    JSONArray arrDiff = getJSONArrayDiff(aArr, bArr);
                    if (arrDiff != null) {
                        resultArr.put(arrDiff);
                    }

                /* if they are simple values */
                } else {
                    if (!remoteItem.equals(localItem)) {
                        resultArr.put(createMergeObject(remoteItem, localItem));
                    }
                }
            }

            // An empty result becomes null, so the caller leaves the key or item out.
            if (resultArr.length() == 0) {
                resultArr = null;
            }

            return resultArr;
        }

        /**
         * Records both sides of a difference under "remote" and "local"; a null side ends up
         * absent from the object.
         */
        private JSONObject createMergeObject(Object remoteValue, Object localValue) throws JSONException {
            JSONObject result = new JSONObject();
            result.put("remote", remoteValue);
            result.put("local", localValue);
            return result;
        }

        private Collection<? extends String> getKeysJSON(JSONObject jsonObject) {
            List<String> keys = new ArrayList<String>();
            // Copies the key iterator into a list so it can be merged into the HashSet with
            // addAll.
            Iterator<String> keysIter = jsonObject.keys();
            while (keysIter.hasNext()) {
                String key = keysIter.next();
                keys.add(key);
            }
            return keys;
        }
    }

    private void sendNeededToServer(JSONArray neededByServer) {
        // Components fill one object from the server's needed array; if none adds anything,
        // sendStateToServer sends no request.
        JSONObject neededSyncPostJSON = getNeededToSend(neededByServer);
        sendStateToServer(neededSyncPostJSON);
    }

    private JSONObject getNeededToSend(JSONArray neededByServer) {
        JSONObject result = new JSONObject();

        for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            // Each component decides from the array whether to write its data into the result.
            component.tryApplyNeededToJSON(neededByServer, result);
        }

        return result;
    }

    private void sendStateToServer(final JSONObject stateSyncPostJSON) {
        // An empty object is skipped, so no request is made.
        if (stateSyncPostJSON.length() > 0) {
            HighwayUtils.postCustomRequest(STATE_SYNC_SEND_DATA_URL, new HighwayUtils.ICustomRequestRequester() {
                @Override
                public void onSuccess(JSONObject responseJSON) {
                    // Both outcomes are only logged; there is no retry and the sync flags are not
                    // touched.
                    DralatecUtils.LogDebug(TAG, "Succeeded in sending sync needed data!");
                }

                @Override
                public void onFail(String message, HttpResponse response) {
                    DralatecUtils.LogError(TAG, "Failed to send sync needed data, reason: " + message);
                }

                @Override
                public void addCustomJSONData(JSONObject postData) throws JSONException {
                    // Copies every top-level key of the given state into the request body built by
                    // HighwayUtils, replacing any field with the same name.
                    Iterator<String> jsonIter = stateSyncPostJSON.keys();
                    while (jsonIter.hasNext()) {
                        String key = jsonIter.next();
                        postData.put(key, stateSyncPostJSON.get(key));
                    }
                }
            });
        }
    }

    /** EVENTS KICK IN **/

    private void fireStateSyncStarted() {
        DralatecUtils.LogDebug(TAG, "State sync started!");
        // Each outcome goes both to local subscribers on the bus and to the server through
        // DralatecHighway.sendEvent.
        BusProvider.getInstance().post(new StateSyncStartedEvent());
        DralatecHighway.getInstance().sendEvent(STATE_SYNC_STARTED, new JSONObject());
    }

    private void fireStateSyncFinishedNoneUpdated() {
        // Two empty lists mean the sync ended with no component updated or failed.
        fireStateSyncFinished(new ArrayList<String>(), new ArrayList<String>());
    }

    private void fireStateSyncFinishedAllUpdated() {
        List<String> updatedComponents = new ArrayList<String>();

        // Lists every registered component as updated; used after local state was cleared and
        // pushed.
        for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            updatedComponents.add(component.getComponentName());
        }

        fireStateSyncFinished(updatedComponents, new ArrayList<String>());
    }

    private void fireStateSyncFinished(List<String> updatedComponents, List<String> failedComponents) {
        DralatecUtils.LogDebug(TAG, "State synced successfully!");
        BusProvider.getInstance().post(new StateSyncFinishedEvent(updatedComponents, failedComponents));
        DralatecHighway.getInstance().sendEvent(STATE_SYNC_FINISHED, new JSONObject());
    }

    private void fireStateSyncFailed(StateSyncErrorCode errorCode, String message) {
        DralatecUtils.LogError(TAG, "State sync failed (" + errorCode + "): " + message);
        BusProvider.getInstance().post(new StateSyncFailedEvent(errorCode, message));

        JSONObject extraObj = new JSONObject();
        try {
            // If the put fails, the failed event is still sent, with an empty extra object.
            extraObj.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + STATE_SYNC_FAILED);
        }
        DralatecHighway.getInstance().sendEvent(STATE_SYNC_FAILED, extraObj);
    }

    /**
     * Sets whether state is synced.
     * @param state the state of whether the state is synced or not.
     */
    private void setStateSynced(boolean state) {
        // Setting false leaves any dump in storage; setting true also deletes it.
        mStateSynced = state;

        if (mStateSynced) {
            // Stays true until networkDisconnected clears it.
            if (!mSyncedInSession) {
                mSyncedInSession = true;
            }

            // Once state is synced the dump no longer serves as a conflict baseline.
            removeDump();
        }
    }

    /*
     Sets "hasSocialUIDArrived" flag to "true"
    */
    private synchronized void flagSocialUIDArrived() {
        // Storage is written only on the first call; later calls do nothing.
        if (!mSocialUIDArrived) {
            mSocialUIDArrived = true;
            KeyValueStorage.setValue(DB_KEY_SOCIAL_UID_ARRIVED, "true");
        }
    }

    /*
     Loads from db "hasSocialUIDArrived" flag
    */
    private void loadSocialUIDArrived() {
        String savedArrived = KeyValueStorage.getValue(DB_KEY_SOCIAL_UID_ARRIVED);

        // Any non-empty stored value counts as arrived.
        mSocialUIDArrived = !TextUtils.isEmpty(savedArrived);
    }


    /**
     * Reads under the instance lock also held by flagSocialUIDArrived.
     */
    public synchronized boolean hasSocialUIDArrived() {
        return mSocialUIDArrived;
    }
}
