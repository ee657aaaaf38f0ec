/*
 * Runs the library end to end as an app would, with Robolectric supplying the application and a
 * local StateServer answering requests. The setup follows a fixed order: server, Context, base
 * URL, coins component, resolver, bus subscription, and only then the UID. Four steps follow, and
 * each is checked by polling the server's state for the UID until it shows the expected count. The
 * bus handlers put every finished or failed sync into a queue, which is how syncAndWait learns
 * that a sync ended.
 */
package com.dralatec.example;

import com.dralatec.BusProvider;
import com.dralatec.highway.CacheStorage;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUidType;
import com.dralatec.stubs.StateServer;
import com.dralatec.sync.DralatecSync;
import com.dralatec.sync.IStateConflictResolver;
import com.dralatec.sync.StateSyncer;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, with Robolectric as the device and StateServer as the server:
 * mvn -B test -Dtest=StateSyncExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StateSyncExample {
    private static final String UID = "device-1234";
    /**
     * This string names the component, keys its count in the state JSON, as in {"coins":10}, and
     * is passed to the StateServer.
     */
    private static final String COINS = "coins";

    /** The app's state: a coins counter. */
    private static class CoinsComponent implements ISyncComponent {
        /**
         * Starts at 10, the count step 1 waits to see on the server; run writes this field
         * directly between steps.
         */
        int mCoins = 10;

        @Override
        public String getComponentName() {
            return COINS;
        }

        @Override
        public void applyStateToJSON(JSONObject state) {
            // The interface method declares no checked exception, so a JSONException from put is
            // rethrown unchecked.
            try {
                state.put(COINS, mCoins);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void clearState() {
            mCoins = 0;
        }

        @Override
        public ProcessResult tryResetState(JSONObject overrideState) {
            if (overrideState == null || !overrideState.has(COINS)) {
                return ProcessResult.FINISHED_NOT_UPDATED;
            }
            // A value that can't be read as an int becomes -1, so both {"coins":"many"} and
            // {"coins":-3} end in FAILED.
            int coins = overrideState.optInt(COINS, -1);
            if (coins < 0) {
                return ProcessResult.FAILED;
            }
            // Only a real change counts: 11 replaced by 12 gives FINISHED_UPDATED, and 12 replaced
            // by 12 gives FINISHED_NOT_UPDATED.
            boolean updated = coins != mCoins;
            mCoins = coins;
            return updated ? ProcessResult.FINISHED_UPDATED : ProcessResult.FINISHED_NOT_UPDATED;
        }
    }

    /**
     * The bus enforces no thread, so handlers may run on a background thread; this blocking queue
     * carries each sync's end over to the test thread.
     */
    private final BlockingQueue<Object> mSyncEnds = new LinkedBlockingQueue<Object>();
    private final CoinsComponent mCoins = new CoinsComponent();
    private final StateServer mServer = new StateServer(COINS);

    @Subscribe
    public void onStarted(StateSyncStartedEvent event) {
        System.out.println("   event: sync started");
    }

    @Subscribe
    public void onFinished(StateSyncFinishedEvent event) {
        System.out.println("   event: sync finished, updated " + event.getUpdatedComponents() + ", failed " + event.getFailedComponents());
        // Start events are only printed and never queued, and failures are queued too, so each
        // poll in syncAndWait takes exactly one sync's outcome.
        mSyncEnds.add(event);
    }

    @Subscribe
    public void onFailed(StateSyncFailedEvent event) {
        System.out.println("   event: sync failed, " + event.getErrorCode() + ": " + event.getMessage());
        mSyncEnds.add(event);
    }

    @Test
    public void run() throws Exception {
        // The Context must be set before anything is stored or the network is checked, because
        // KeyValueStorage and NetworkStateReceiver do nothing without it; the base URL must be set
        // before any request builds its address.
        mServer.start();
        DralatecHighway.getInstance().initialize(RuntimeEnvironment.getApplication());
        HighwayConfig.getInstance().setBaseUrl(mServer.getBaseUrl());
        DralatecSync.getInstance().registerSyncComponent(mCoins);
        // Answers at once with LOCAL and no resolved state, so a conflict keeps the device's
        // coins.
        DralatecSync.getInstance().StateConflictResolver = (serverState, currentState, stateDiff, callback) -> {
            System.out.println("   conflict " + stateDiff + ": keeping the local state");
            callback.onResolve(IStateConflictResolver.ConflictResolveStrategy.LOCAL, null);
        };
        // Subscribing before the first sync matters: events posted earlier reach no handler, and
        // syncAndWait would then time out.
        BusProvider.getInstance().register(this);
        DralatecHighway.getInstance().setDralatecUID(UID, HighwayUidType.DEVICE_ONLY, false);
        StateSyncer syncer = StateSyncer.getInstance();

        System.out.println("1. sync() with " + mCoins.mCoins + " coins; the server has nothing yet");
        syncAndWait(syncer);
        waitForServerCoins(10);

        mCoins.mCoins = 11;
        System.out.println("2. sendEvent with 11 coins, live");
        // The extra carries the new count under the component's name, {"coins":11}; the step
        // passes once the server's state for the UID reads 11.
        syncer.sendEvent("coins_changed", new JSONObject().put(COINS, 11));
        waitForServerCoins(11);

        System.out.println("3. networkDisconnected(), then sendEvent with 12 coins, cached");
        syncer.networkDisconnected();
        mCoins.mCoins = 12;
        syncer.sendEvent("coins_changed", new JSONObject().put(COINS, 12));
        // The cache lives in SharedPreferences, so a new CacheStorage with the same name and
        // prefix sees any event stored under them.
        waitFor(() -> !new CacheStorage("SYNCLiveEvents", "sync.event.").isEmpty());

        System.out.println("4. sync() again; the cached event goes out after it");
        syncAndWait(syncer);
        waitForServerCoins(12);

        System.out.println("server state for " + UID + ": " + mServer.getState(UID));
        System.out.println("server events for " + UID + ": " + mServer.getEvents(UID));
        mServer.stop();
    }

    /**
     * Waits up to ten seconds for the next finished or failed event; a failed sync still returns
     * normally, so callers check the result by polling the server.
     */
    private void syncAndWait(StateSyncer syncer) throws InterruptedException {
        syncer.sync();
        if (mSyncEnds.poll(10, TimeUnit.SECONDS) == null) {
            throw new AssertionError("the sync did not end");
        }
    }

    private void waitForServerCoins(int coins) throws Exception {
        waitFor(() -> mServer.getState(UID).optInt(COINS, -1) == coins);
    }

    /**
     * Polls every 50 ms for up to ten seconds; an exception thrown by the condition ends the wait
     * at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
