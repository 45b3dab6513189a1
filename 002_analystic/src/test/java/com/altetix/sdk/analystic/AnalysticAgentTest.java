/*
 * Robolectric tests of the analytics path. Records from AnalysticAgent are cached or uploaded to
 * the StubServer depending on the network type set with network(), the amount of text waiting, and
 * whether the upload works. Other tests check four more things. A TaskLoop ended by a failing task
 * still accepts tasks. Server and channel values reach only later records. A device-token bind
 * sends the trimmed token and clears PlayerStore. CrashHandler writes a dump and passes the crash
 * on. The record work runs off the test thread, so the tests poll with waitFor.
 */
package com.altetix.sdk.analystic;

import static com.altetix.sdk.TestSupport.network;
import static com.altetix.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;

import com.altetix.sdk.TestSupport;
import com.altetix.sdk.analystic.analytics.AnalysticAgent;
import com.altetix.sdk.analystic.common.error.CrashHandler;
import com.altetix.stubs.StubServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalysticAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The raw cache text, used to check that an upload left the cache empty.
     */
    private String cache() throws Exception {
        return RecordCache.INSTANCE.readCache(app);
    }

    private JSONArray cachedRecords() throws Exception {
        return TestSupport.cachedRecords(app);
    }

    /**
     * Polls until the cache holds exactly this many records.
     */
    private void waitForCached(int records) throws Exception {
        waitFor(() -> cachedRecords().length() == records);
    }

    /** Records that an earlier test's game queued are not this test's. */
    @Before
    public void dropQueuedRecords() {
        // Empties RecordUploadHandler's queue, which is shared by every test in the process.
        RecordUploadHandler.getInstance().drainRecords();
    }

    @Test
    public void recordsAreCachedOffWifiAndUploadedCacheFirst() throws Exception {
        StubServer stub = TestSupport.stub();
        // On mobile data, small batches stay in the cache.
        network(ConnectivityManager.TYPE_MOBILE);
        Runnable[] calls = {
                () -> AnalysticAgent.recordPay(app, "p1", 6f, "alipay", "CNY", 60, "o1", 3),
                () -> AnalysticAgent.recordPlayerStartTime(app, "p1", 3),
                () -> AnalysticAgent.recordPlayerEndTime(app, "p1", 3),
                () -> AnalysticAgent.recordMissionStartTime(app, "p1", "m1", "dragon"),
                () -> AnalysticAgent.recordMissionEndTime(app, "p1", "m1", "dragon"),
                () -> AnalysticAgent.recordBalance(app, "p1", 40),
                () -> AnalysticAgent.recordConsumption(app, "p1", "i1", "potion", 2, 20),
                () -> AnalysticAgent.recordLogin(app, "p1"),
                () -> AnalysticAgent.recordLogout(app),
                () -> AnalysticAgent.onActivityResume(app),
                () -> AnalysticAgent.onActivityPause(app)};
        // Expected kinds in call order: level and mission calls give one record each for start and
        // end, and onActivityResume/onActivityPause give login/logout.
        String[] kinds = {"pay", "level", "level", "mission", "mission", "balance", "consumption",
                "login", "logout", "login", "logout"};
        // records that come in within 5 s of a dispatch wait for the next one
        for (Runnable call : calls) {
            call.run();
        }
        waitForCached(calls.length);
        JSONArray cached = cachedRecords();
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], cached.getJSONObject(i).getString("kind"));
        }
        // The start call stamps start_time and the end call stamps end_time, on separate records.
        assertTrue(cached.getJSONObject(1).has("start_time"));
        assertTrue(cached.getJSONObject(2).has("end_time"));
        assertEquals("potion", cached.getJSONObject(6).getString("item_name"));
        // The logout record has player p1 because recordLogin, called just before, set
        // LoginRecordManager's player id.
        assertEquals("p1", cached.getJSONObject(8).getString("player_id"));
        int uploads = stub.recordUploads.size();

        // on Wi-Fi: one JSON array, the cache first, and the cache is cleared
        network(ConnectivityManager.TYPE_WIFI);
        AnalysticAgent.recordBalance(app, "p1", 41);
        // Wi-Fi uploads at once: one array holding the 11 cached records first and the new one
        // last, so 12 in all, with balance 41 at index 11.
        waitFor(() -> stub.recordUploads.size() == uploads + 1 && cache().isEmpty());
        JSONArray sent = new JSONArray(stub.recordUploads.get(uploads));
        assertEquals(12, sent.length());
        assertEquals("pay", sent.getJSONObject(0).getString("kind"));
        assertEquals(41, sent.getJSONObject(11).getInt("balance"));

        // a refused upload puts the new records back in the cache
        stub.refuseUploads(true);
        try {
            AnalysticAgent.recordBalance(app, "p1", 42);
            // Only the record made during the refused upload comes back, so the cache holds
            // exactly balance 42.
            waitForCached(1);
        } finally {
            stub.refuseUploads(false);
        }
        assertEquals(42, cachedRecords().getJSONObject(0).getInt("balance"));

        // off Wi-Fi, over 2048 characters goes up at once
        network(ConnectivityManager.TYPE_MOBILE);
        // A 2100-character mission name pushes the waiting text past 2048 characters, so it is
        // uploaded even on mobile data. The cached balance 42 record goes first.
        char[] longName = new char[2100];
        Arrays.fill(longName, 'x');
        AnalysticAgent.recordMissionStartTime(app, "p1", "m2", new String(longName));
        waitFor(() -> stub.recordUploads.size() == uploads + 2 && cache().isEmpty());
        sent = new JSONArray(stub.recordUploads.get(uploads + 1));
        assertEquals(42, sent.getJSONObject(0).getInt("balance"));
        assertEquals("m2", sent.getJSONObject(1).getString("mission_id"));

        // with no network the records are cached
        network(-1);
        AnalysticAgent.recordBalance(app, "p1", 43);
        waitForCached(1);
        // No new upload was attempted with no network.
        assertEquals(uploads + 2, stub.recordUploads.size());

        // a collector that can't be reached leaves the new records in the cache too
        network(ConnectivityManager.TYPE_WIFI);
        // With no collector to reach, the upload fails and the new record joins balance 43, giving
        // 43 then 44 in the cache.
        TestSupport.noServer();
        try {
            AnalysticAgent.recordBalance(app, "p1", 44);
            waitForCached(2);
        } finally {
            // Restores the StubServer for the tests that follow.
            TestSupport.stub();
        }
        assertEquals(44, cachedRecords().getJSONObject(1).getInt("balance"));
    }

    @Test
    public void aLoopEndedByAFailedHandlerTakesLaterHandlersWithoutAnError() throws Exception {
        // Swaps TaskLoop's singleton for a fresh loop so that killing it doesn't affect other
        // tests; the finally block puts the running loop back.
        Field current = TaskLoop.class.getDeclaredField("sInstance");
        current.setAccessible(true);
        Object running = current.get(null);
        Constructor<TaskLoop> create = TaskLoop.class.getDeclaredConstructor();
        create.setAccessible(true);
        TaskLoop loop = create.newInstance();
        // Silences the expected exception so it isn't reported as a test failure.
        loop.setUncaughtExceptionHandler((t, e) -> { });
        current.set(null, loop);
        try {
            loop.enqueue(app, context -> {
                throw new IllegalStateException("handler failed");
            });
            // The throwing task ends the loop's thread; the join waits up to 15 s for that.
            loop.join(15000);
            assertFalse(loop.isAlive());
            // Enqueueing on a loop whose thread has died must not throw.
            loop.enqueue(app, context -> { });
        } finally {
            current.set(null, running);
        }
    }

    @Test
    public void laterRecordsCarryServerAndChannel() throws Exception {
        TestSupport.stub();
        network(ConnectivityManager.TYPE_MOBILE);
        AnalysticAgent.recordBalance(app, "p1", 1);
        // Cached before any server or channel is set, so this record has none.
        waitForCached(1);
        AnalysticAgent.recordServer("s7", "Server Seven");
        AnalysticAgent.recordChannel("c3", "Channel Three");
        try {
            AnalysticAgent.recordBalance(app, "p1", 2);
            waitForCached(2);
        } finally {
            // The values are static, so they are reset to null to keep other tests' records free
            // of them.
            AnalysticAgent.recordServer(null, null);
            AnalysticAgent.recordChannel(null, null);
        }
        JSONObject before = cachedRecords().getJSONObject(0);
        JSONObject after = cachedRecords().getJSONObject(1);
        // The server id was null when the first record was made, and JSONObject.put with a null
        // value leaves the key out.
        assertFalse(before.has("server_id"));
        assertEquals("s7", after.getString("server_id"));
        assertEquals("Server Seven", after.getString("server_name"));
        assertEquals("c3", after.getString("channel_id"));
        assertEquals("Channel Three", after.getString("channel_name"));
    }

    @Test
    public void bindPlayerIdToTokenSendsTheConvertedTokenAndPlayerId() throws Exception {
        StubServer stub = TestSupport.stub();
        int binds = stub.deviceBinds.size();
        // An empty token or an empty player id leaves nothing to bind, so needsBind stays false.
        AnalysticAgent.bindPlayerIdToToken(app, "", "p1");
        AnalysticAgent.bindPlayerIdToToken(app, "tok123", "");
        assertFalse(PlayerStore.getInstance(app).needsBind());

        // TokenUtils.convert trims the spaces before the token is stored.
        AnalysticAgent.bindPlayerIdToToken(app, " tok123 ", "p9");
        // Waits for one bind request and for PlayerStore to be cleared after it succeeds.
        waitFor(() -> stub.deviceBinds.size() == binds + 1 && !PlayerStore.getInstance(app).needsBind());
        JSONObject bind = new JSONObject(stub.deviceBinds.get(binds));
        // The expected value is the trimmed token's bytes in the Base64 form PlayerStore keeps.
        assertEquals("dG9rMTIz", bind.getString("device_token"));
        assertEquals("p9", bind.getString("player_id"));
        assertEquals("10001", bind.getString("app_id"));
        // The two empty calls above sent no bind, so the count rose by exactly one.
        assertEquals(binds + 1, stub.deviceBinds.size());
    }

    @Test
    public void crashHandlerWritesADumpAndPassesTheCrashOn() throws Exception {
        final Throwable[] passedOn = new Throwable[1];
        // The dump folder sits in external storage under a per-package subfolder.
        File dumps = new File(android.os.Environment.getExternalStorageDirectory(),
                ".ngdsCrashDump/" + app.getPackageName());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The handler lambda stands in for the previous default handler and captures what it
        // receives.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(app, (t, e) -> passedOn[0] = e));
        RuntimeException crash = new RuntimeException("game crashed");
        try {
            // The handler is called directly, so no thread actually dies.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        assertEquals(1, dumps.listFiles().length);
        // The same exception object is handed on, not a wrapped copy.
        assertSame(crash, passedOn[0]);
    }
}
