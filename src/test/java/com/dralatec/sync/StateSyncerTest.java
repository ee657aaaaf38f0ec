/*
 * Drives StateSyncer end to end under Robolectric, against a StateServer built with the names "a"
 * and "b". setUp resets three singletons by reflection and then wires the Context, UID, base URL,
 * both components and the bus subscription. The sync helper waits for a started event, then a
 * finished or failed one, then for the syncer's mSomeoneIsSyncing to read false, so steps never
 * overlap. The server's state and events are checked by polling, because they change on background
 * threads.
 */
package com.dralatec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.BusProvider;
import com.dralatec.highway.CacheStorage;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUidType;
import com.dralatec.stubs.StateServer;
import com.dralatec.sync.IStateConflictResolver.ConflictResolveStrategy;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateSyncerTest {
    private static final String UID = "device-1";

    /** A part of the app's state; a string from the server can't be applied to it. */
    private static class Part implements ISyncComponent {
        private final String mName;
        /**
         * Volatile because the test thread and the thread that calls tryResetState both touch the
         * value.
         */
        volatile Object mValue;

        Part(String name, Object value) {
            mName = name;
            mValue = value;
        }

        @Override
        public String getComponentName() {
            return mName;
        }

        @Override
        public void applyStateToJSON(JSONObject state) {
            try {
                state.put(mName, mValue);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void clearState() {
            // Clearing sets 0, which the social reconnect test expects for both parts.
            mValue = 0;
        }

        @Override
        public ProcessResult tryResetState(JSONObject overrideState) {
            // A missing name gives null and changes nothing; a String value gives FAILED, as the
            // UPDATE_STATE_ERROR step relies on.
            Object value = overrideState == null ? null : overrideState.opt(mName);
            if (value == null) {
                return ProcessResult.FINISHED_NOT_UPDATED;
            }
            if (value instanceof String) {
                return ProcessResult.FAILED;
            }
            // The comparison uses text, so a local Integer 5 and a server's 5 count as equal.
            boolean updated = !value.toString().equals(String.valueOf(mValue));
            mValue = value;
            return updated ? ProcessResult.FINISHED_UPDATED : ProcessResult.FINISHED_NOT_UPDATED;
        }
    }

    private final StateServer mServer = new StateServer("a", "b");
    private final Part mA = new Part("a", 1);
    private final Part mB = new Part("b", 2);
    /**
     * Holds started, finished and failed events in the order they were posted, filled from
     * whatever thread posts them.
     */
    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<Object>();
    /**
     * Holds every stateDiff the resolver saw, in order; copy-on-write because the resolver appends
     * to it and the test reads it.
     */
    private final List<JSONObject> mDiffs = new CopyOnWriteArrayList<JSONObject>();
    private StateSyncer mSyncer;

    @Subscribe
    public void onStarted(StateSyncStartedEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onFinished(StateSyncFinishedEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onFailed(StateSyncFailedEvent event) {
        mEvents.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // Clears the static sInstance fields so each test gets fresh singletons. HighwayConfig and
        // BusProvider are not reset, so the base URL is set again and this instance registers
        // again below.
        for (Class<?> singleton : Arrays.asList(StateSyncer.class, DralatecSync.class, DralatecHighway.class)) {
            field(singleton, "sInstance").set(null, null);
        }
        mServer.start();
        DralatecHighway.getInstance().initialize(RuntimeEnvironment.getApplication());
        DralatecHighway.getInstance().setDralatecUID(UID, HighwayUidType.DEVICE_ONLY, false);
        HighwayConfig.getInstance().setBaseUrl(mServer.getBaseUrl());
        DralatecSync.getInstance().registerSyncComponent(mA);
        DralatecSync.getInstance().registerSyncComponent(mB);
        BusProvider.getInstance().register(this);
        mSyncer = StateSyncer.getInstance();
    }

    @After
    public void tearDown() {
        // The bus outlives each test instance, so an instance left registered would keep
        // collecting later tests' events.
        BusProvider.getInstance().unregister(this);
        mServer.stop();
    }

    /**
     * The first sync sends the local {"a":1,"b":2}. After the server changes a to 5, the next sync
     * must report only "a" as updated and apply 5.
     */
    @Test
    public void syncSendsLocalStateThenTakesServerStateAndPostsItsEvents() throws Exception {
        assertTrue(sync() instanceof StateSyncFinishedEvent);
        waitForState(UID, "{\"a\":1,\"b\":2}");

        mServer.setState(UID, new JSONObject("{\"a\":5,\"b\":2}"));
        assertEquals(Arrays.asList("a"), ((StateSyncFinishedEvent) sync()).getUpdatedComponents());
        assertEquals(5, mA.mValue);
    }

    @Test
    public void sendEventIsCachedUntilSyncedThenGoesLive() throws Exception {
        // Cached before the UID came, it goes out with the UID.
        DralatecHighway.getInstance().setDralatecUID(null, null, false);
        sendCachedEvent("bought", null);
        DralatecHighway.getInstance().setDralatecUID(UID, HighwayUidType.DEVICE_ONLY, false);
        // The server already holds the local state. The cached "bought" must reach the server
        // after the sync, followed by "sold" sent live.
        mServer.setState(UID, new JSONObject("{\"a\":1,\"b\":2}"));

        sync();
        waitForEvent("bought");
        mSyncer.sendEvent("sold", null);
        waitForEvent("sold");
    }

    @Test
    public void networkDisconnectedDumpDecidesBetweenReplayAndResolver() throws Exception {
        sync();
        waitForState(UID, "{\"a\":1,\"b\":2}");
        // The server still holds the state dumped at the disconnect: the cached event is replayed.
        syncConflict(3, "{\"a\":1,\"b\":2}");
        // The second round differs: the server's b moved to 5 meanwhile, so the resolver runs.
        waitForState(UID, "{\"a\":3,\"b\":2}");

        // LOCAL updates nothing on the device and pushes {"a":4,"b":2}; the diff pairs each
        // differing key's sides, a as remote 3 against local 4.
        resolveWith(ConflictResolveStrategy.LOCAL, null);
        assertTrue(((StateSyncFinishedEvent) syncConflict(4, "{\"a\":3,\"b\":5}")).getUpdatedComponents().isEmpty());
        assertEquals("{\"a\":{\"remote\":3,\"local\":4},\"b\":{\"remote\":5,\"local\":2}}", mDiffs.get(0).toString());
        waitForState(UID, "{\"a\":4,\"b\":2}");
    }

    @Test
    public void conflictsAreResolvedByTheResolverElseByTheServer() throws Exception {
        // A nested b lets the diff show how arrays are compared.
        mB.mValue = new JSONObject("{\"x\":[1,2]}");
        sync();
        waitForState(UID, "{\"a\":1,\"b\":{\"x\":[1,2]}}");

        resolveWith(ConflictResolveStrategy.REMOTE, null);
        assertEquals(Arrays.asList("b"), ((StateSyncFinishedEvent) syncConflict(3, "{\"b\":{\"x\":[1,3,4]}}")).getUpdatedComponents());
        // The key a appears with a local side only, because the server state lacks it. Matching
        // array elements are left out, so [1,2] against [1,3,4] gives two entries: 3 against 2,
        // then 4 with no local side.
        assertEquals("{\"a\":{\"local\":3},\"b\":{\"x\":[{\"remote\":3,\"local\":2},{\"remote\":4}]}}", mDiffs.get(0).toString());
        assertEquals("{\"x\":[1,3,4]}", mB.mValue.toString());
        waitForState(UID, "{\"b\":{\"x\":[1,3,4]},\"a\":3}");

        // With CUSTOM, both parts take {"a":42,"b":43}, both count as updated, and that state
        // reaches the server.
        resolveWith(ConflictResolveStrategy.CUSTOM, new JSONObject("{\"a\":42,\"b\":43}"));
        assertEquals(Arrays.asList("a", "b"), ((StateSyncFinishedEvent) syncConflict(5, "{\"a\":1,\"b\":7}")).getUpdatedComponents());
        assertEquals(43, mB.mValue);
        waitForState(UID, "{\"a\":42,\"b\":43}");

        // With no resolver, a takes the server's 8, and mDiffs still holding two entries shows the
        // resolver wasn't called.
        DralatecSync.getInstance().StateConflictResolver = null;
        syncConflict(6, "{\"a\":8,\"b\":9}");
        assertEquals(8, mA.mValue);
        assertEquals(2, mDiffs.size());
    }

    @Test
    public void aNewDeviceUidOverridesTheServerStateAndDropsCachedEvents() throws Exception {
        // An event is cached offline under device-1, then the UID switches to device-2, whose
        // server state differs. The sync must push the local {"a":1,"b":2} over it, change nothing
        // locally and empty the live-events cache.
        sync();
        mSyncer.networkDisconnected();
        sendCachedEvent("dropped", null);
        mServer.setState("device-2", new JSONObject("{\"a\":9,\"b\":9}"));
        DralatecHighway.getInstance().setDralatecUID("device-2", HighwayUidType.DEVICE_ONLY, false);

        assertTrue(((StateSyncFinishedEvent) sync()).getUpdatedComponents().isEmpty());
        waitForState("device-2", "{\"a\":1,\"b\":2}");
        assertTrue(liveEventsCache().isEmpty());
        assertEquals(1, mA.mValue);
    }

    @Test
    public void socialUidArrivalIsPersisted() throws Exception {
        // The flag turns true only after a sync under a SOCIAL UID; a new StateSyncer instance
        // must still report it.
        DralatecHighway.getInstance().setDralatecUID(UID, HighwayUidType.SOCIAL, false);
        assertFalse(mSyncer.hasSocialUIDArrived());
        sync();
        assertTrue(mSyncer.hasSocialUIDArrived());

        field(StateSyncer.class, "sInstance").set(null, null);
        assertTrue(StateSyncer.getInstance().hasSocialUIDArrived());
    }

    @Test
    public void aSocialReconnectInTheSameSessionClearsAndSendsTheLocalState() throws Exception {
        // socialConnect is true here. After a first sync, a local change to a=5 must be wiped: the
        // next sync sets both parts to 0, reports both as updated and sends {"a":0,"b":0}.
        DralatecHighway.getInstance().setDralatecUID(UID, HighwayUidType.SOCIAL, true);
        sync();
        waitForState(UID, "{\"a\":1,\"b\":2}");
        mA.mValue = 5;

        assertEquals(Arrays.asList("a", "b"), ((StateSyncFinishedEvent) sync()).getUpdatedComponents());
        assertEquals(0, mA.mValue);
        waitForState(UID, "{\"a\":0,\"b\":0}");
    }

    @Test
    public void failedSyncsReportTheirCauseAndALaterSyncRunsAgain() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertEquals(StateSyncErrorCode.SERVER_ERROR, ((StateSyncFailedEvent) sync()).getErrorCode());
        // The saved network info is restored so later steps are online.
        shadowOf(connectivityManager).setActiveNetworkInfo(network);

        HighwayConfig.getInstance().setBaseUrl(mServer.getBaseUrl() + "missing/");
        assertEquals(StateSyncErrorCode.SERVER_ERROR, ((StateSyncFailedEvent) sync()).getErrorCode());
        HighwayConfig.getInstance().setBaseUrl("http://127.0.0.1:1/");
        assertEquals(StateSyncErrorCode.GENERAL_ERROR, ((StateSyncFailedEvent) sync()).getErrorCode());

        HighwayConfig.getInstance().setBaseUrl(mServer.getBaseUrl());
        mServer.setState(UID, new JSONObject("{\"a\":\"bad\",\"b\":\"bad\"}"));
        assertEquals(StateSyncErrorCode.UPDATE_STATE_ERROR, ((StateSyncFailedEvent) sync()).getErrorCode());
        mServer.setState(UID, new JSONObject("{\"a\":1,\"b\":2}"));
        assertTrue(sync() instanceof StateSyncFinishedEvent);
    }

    @Test
    public void syncWithoutUidDoesNothing() {
        DralatecHighway.getInstance().setDralatecUID(null, null, false);
        mSyncer.sync();
        assertTrue(mEvents.isEmpty());
    }

    /** Runs a sync and gives the event it ended with, once the syncer is done with it. */
    private Object sync() throws Exception {
        // poll takes events in posting order, so a leftover event from an earlier step would fail
        // these instanceof checks.
        mSyncer.sync();
        assertTrue(mEvents.poll(10, TimeUnit.SECONDS) instanceof StateSyncStartedEvent);
        Object end = mEvents.poll(10, TimeUnit.SECONDS);
        assertTrue(end instanceof StateSyncFinishedEvent || end instanceof StateSyncFailedEvent);
        Field syncing = field(StateSyncer.class, "mSomeoneIsSyncing");
        // The private flag is read by reflection, so the helper waits however late the syncer
        // clears it after posting.
        waitFor(() -> !syncing.getBoolean(mSyncer));
        return end;
    }

    /** Goes offline, changes "a" and caches its event, while another device sets the server's state. */
    private Object syncConflict(int localA, String serverState) throws Exception {
        mSyncer.networkDisconnected();
        mA.mValue = localA;
        sendCachedEvent("changed", new JSONObject().put("a", localA));
        // The server state is set after the event is cached, so the sync sees both the cached
        // change and the other side's state.
        mServer.setState(UID, new JSONObject(serverState));
        return sync();
    }

    private void resolveWith(ConflictResolveStrategy strategy, JSONObject resolvedState) {
        // Records each diff and answers at once with the given strategy.
        DralatecSync.getInstance().StateConflictResolver = (serverState, currentState, stateDiff, callback) -> {
            mDiffs.add(stateDiff);
            callback.onResolve(strategy, resolvedState);
        };
    }

    private void sendCachedEvent(String name, JSONObject extra) throws Exception {
        // Returns only once the live-events cache holds an entry, which shows the event was cached
        // rather than sent.
        mSyncer.sendEvent(name, extra);
        waitFor(() -> !liveEventsCache().isEmpty());
    }

    private static CacheStorage liveEventsCache() {
        // A new instance each time; it reads the same SharedPreferences entries as any instance
        // with this name and prefix.
        return new CacheStorage("SYNCLiveEvents", "sync.event.");
    }

    private void waitForState(String uid, String state) throws Exception {
        // Compares exact JSON text, so key order counts, as in the expected {"b":{...},"a":3}.
        waitFor(() -> mServer.getState(uid).toString().equals(state));
    }

    private void waitForEvent(String name) throws Exception {
        // Looks for the quoted name, so "\"sold\"" doesn't match inside "\"unsold\"".
        waitFor(() -> mServer.getEvents(UID).toString().contains("\"" + name + "\""));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to ten seconds; an exception thrown by the condition fails the
        // test at once.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Opens a private field declared on the class itself, static or not; it is used for the
     * singletons' sInstance and for mSomeoneIsSyncing.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
