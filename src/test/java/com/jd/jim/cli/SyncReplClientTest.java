/*
 * Drives SyncReplClient against a live three-node local cluster, checking each command's return
 * value against what a direct Jedis connection to the serving node reads back. A log handler
 * installed once gathers every monitoring record into RECORDS, which setUp empties before each
 * test so that assertions see only that test's calls. Tests write only keys matching {b}t:* or
 * {a}t:*, which deleteKeys removes after each test, so no test depends on another. The MOVED test
 * moves one slot between masters with moveSlot and, in a finally block, always returns it to 7000.
 */
package com.jd.jim.cli;

import com.jd.jim.cli.driver.ClusterConnectionFactory;
import com.jd.jim.cli.driver.command.ListCommands;
import com.jd.jim.cli.driver.exception.ConnectionTimeoutException;
import com.jd.jim.cli.driver.exception.SlotsMovedException;
import com.jd.jim.cli.driver.exception.SyncReplFailException;
import com.jd.jim.cli.driver.spi.Connection;
import com.jd.jim.cli.driver.spi.ConnectionFactory;
import com.jd.jim.cli.driver.util.SafeEncoder;
import com.jd.jim.cli.monitor.MonitorPostProcessor;
import com.jd.jim.cli.serializer.StringSerializer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisMovedDataException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Every write command against the local cluster of redis-cluster.sh: keys tagged {b} live on
 * 7000, which 7002 replicates; keys tagged {a} live on 7001, which has no replica.
 */
public class SyncReplClientTest {

    /**
     * Synchronized because the handler appends from whichever thread logs; tests read it only
     * after their calls return.
     */
    private static final List<String> RECORDS = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Shared by all tests, so the slot map and connection pools are built once per run.
     */
    private static ClusterConnectionFactory factory;
    /**
     * Direct connections that bypass the client, used to set up data and read results on a chosen
     * node; 7002 is used only by moveSlot.
     */
    private static Jedis node7000;
    private static Jedis node7001;
    private static Jedis node7002;

    /**
     * Rebuilt for every test by setUp.
     */
    private SyncReplClient client;

    @BeforeClass
    public static void connect() {
        // Parent handlers are turned off so records go only to RECORDS and not to the console.
        Logger logger = Logger.getLogger(MonitorPostProcessor.class.getName());
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                // Keeps only the message text, for example "syncset SUCCESS 2 ms 5 bytes", which
                // resultsOfRecords splits on spaces.
                RECORDS.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        // The 2000 ms socket timeout is longer than any WAIT timeout the tests pass (at most 1000
        // ms), so only reportsASocketTimeout sees a read time out.
        factory = new ClusterConnectionFactory("127.0.0.1", 7000, 2000);
        node7000 = new Jedis("127.0.0.1", 7000);
        node7001 = new Jedis("127.0.0.1", 7001);
        node7002 = new Jedis("127.0.0.1", 7002);
    }

    @AfterClass
    public static void disconnect() {
        node7000.close();
        node7001.close();
        node7002.close();
    }

    @Before
    public void setUp() {
        client = new SyncReplClient(factory, new StringSerializer(), null);
        // Cleared after the client is built, so the test starts with no records.
        RECORDS.clear();
    }

    @After
    public void deleteKeys() {
        // KEYS runs on one node, and each node holds only its own slots, so {b} keys are looked up
        // on 7000 and {a} keys on 7001.
        for (String key : node7000.keys("{b}t:*")) {
            node7000.del(key);
        }
        for (String key : node7001.keys("{a}t:*")) {
            node7001.del(key);
        }
    }

    /**
     * Bytes for the byte[] overloads, encoded the same way StringSerializer encodes strings.
     */
    private static byte[] bytes(String str) {
        return SafeEncoder.encode(str);
    }

    @Test
    public void setsStringValues() {
        assertTrue(client.syncSet("{b}t:s", "v1", 1, 1000));
        assertEquals("v1", node7000.get("{b}t:s"));
        // SETNX on an existing key returns false and leaves v1 in place.
        assertFalse(client.syncSetNX(bytes("{b}t:s"), bytes("other"), 1, 1000));
        assertTrue(client.syncSetNX("{b}t:nx", "n", 1, 1000));
        assertEquals("n", node7000.get("{b}t:nx"));
        assertTrue(client.syncSetEx("{b}t:ex", "e", 2, TimeUnit.MINUTES, 1, 1000));
        assertEquals("e", node7000.get("{b}t:ex"));
        // Two minutes is 120 s; more than 60 shows the unit was converted rather than taken as
        // seconds.
        assertTrue(node7000.ttl("{b}t:ex") > 60);
        assertTrue(client.syncPSetEx(bytes("{b}t:px"), bytes("p"), 3, TimeUnit.SECONDS, 1, 1000));
        long pttl = node7000.pttl("{b}t:px");
        // Three seconds is 3000 ms; the lower bound of 1000 leaves room for the time the calls
        // take.
        assertTrue(pttl > 1000 && pttl <= 3000);
        // Less than a millisecond still sets an expiry, not 0, which the server refuses.
        assertTrue(client.syncPSetEx("{b}t:us", "u", 500, TimeUnit.MICROSECONDS, 1, 1000));
        // GETSET returns the value it replaced.
        assertEquals("v1", client.syncGetSet("{b}t:s", "v2", 1, 1000));
        assertArrayEquals(bytes("v2"), client.syncGetSet(bytes("{b}t:s"), bytes("v3"), 1, 1000));
        assertEquals("v3", node7000.get("{b}t:s"));
    }

    @Test
    public void changesPartOfAString() {
        node7000.set("{b}t:s", "hello");
        // SETRANGE at offset 1 overwrites "el" in "hello", giving "hXYlo", length 5; APPEND then
        // makes it 6.
        assertEquals(Long.valueOf(5), client.syncSetRange("{b}t:s", "XY", 1, 1, 1000));
        assertEquals(Long.valueOf(6), client.syncAppend(bytes("{b}t:s"), bytes("!"), 1, 1000));
        assertEquals("hXYlo!", node7000.get("{b}t:s"));
    }

    @Test
    public void deletesAKey() {
        node7000.set("{b}t:s", "v");
        assertEquals(Long.valueOf(1), client.syncDel("{b}t:s", 1, 1000));
        assertFalse(node7000.exists("{b}t:s"));
        // The key is gone, so the second delete counts 0.
        assertEquals(Long.valueOf(0), client.syncDel(bytes("{b}t:s"), 1, 1000));
    }

    @Test
    public void expiresKeys() {
        node7000.set("{b}t:1", "v");
        node7000.set("{b}t:2", "v");
        node7000.set("{b}t:3", "v");
        node7000.set("{b}t:4", "v");
        assertTrue(client.syncExpire("{b}t:1", 2, TimeUnit.MINUTES, 1, 1000));
        assertTrue(node7000.ttl("{b}t:1") > 60);
        assertTrue(client.syncPExpire(bytes("{b}t:2"), 100, TimeUnit.SECONDS, 1, 1000));
        assertTrue(node7000.pttl("{b}t:2") > 60000);
        long now = System.currentTimeMillis();
        assertTrue(client.syncExpireAt(bytes("{b}t:3"), new Date(now + 200000), 1, 1000));
        // EXPIREAT works in whole seconds, so the expected value is the millisecond time divided
        // by 1000 with the remainder dropped.
        assertEquals((now + 200000) / 1000, (long) node7000.expireTime("{b}t:3"));
        assertTrue(client.syncPExpireAt("{b}t:4", new Date(now + 300000), 1, 1000));
        // PEXPIREAT keeps the millisecond time exactly.
        assertEquals(now + 300000, (long) node7000.pexpireTime("{b}t:4"));
        // An expiry on a missing key returns false.
        assertFalse(client.syncExpire("{b}t:missing", 1, TimeUnit.MINUTES, 1, 1000));
        // Less than a second expires in one second, not 0, which would delete the key at once.
        node7000.set("{b}t:5", "v");
        assertTrue(client.syncExpire(bytes("{b}t:5"), 500, TimeUnit.MILLISECONDS, 1, 1000));
        assertTrue(node7000.pttl("{b}t:5") > 0);
    }

    @Test
    public void countsUpAndDown() {
        // The counter goes 0+1=1, 1+5=6, 6-1=5, 5-3=2, 2+1.5=3.5, and the server stores the float
        // result as the text "3.5".
        assertEquals(Long.valueOf(1), client.syncIncr("{b}t:c", 1, 1000));
        assertEquals(Long.valueOf(6), client.syncIncrBy(bytes("{b}t:c"), 5, 1, 1000));
        assertEquals(Long.valueOf(5), client.syncDecr(bytes("{b}t:c"), 1, 1000));
        assertEquals(Long.valueOf(2), client.syncDecrBy("{b}t:c", 3, 1, 1000));
        assertEquals(Double.valueOf(3.5), client.syncIncrBy("{b}t:c", 1.5, 1, 1000));
        assertEquals("3.5", node7000.get("{b}t:c"));
    }

    @Test
    public void writesHashes() {
        assertTrue(client.syncHSet("{b}t:h", "f", "1", 1, 1000));
        // HSET on an existing field overwrites it and returns false; HSETNX below leaves it alone.
        assertFalse(client.syncHSet(bytes("{b}t:h"), bytes("f"), bytes("2"), 1, 1000));
        assertFalse(client.syncHSetNX("{b}t:h", "f", "3", 1, 1000));
        assertTrue(client.syncHSetNX(bytes("{b}t:h"), bytes("n"), bytes("4"), 1, 1000));
        Map<String, String> hashes = new HashMap<String, String>();
        hashes.put("x", "10");
        hashes.put("y", "20");
        assertTrue(client.syncHMSet("{b}t:h", hashes, 1, 1000));
        // A LinkedHashMap with byte[] keys compares keys by identity, which is enough here since
        // each key is put once.
        Map<byte[], byte[]> rawHashes = new LinkedHashMap<byte[], byte[]>();
        rawHashes.put(bytes("z"), bytes("30"));
        assertTrue(client.syncHMSet(bytes("{b}t:h"), rawHashes, 1, 1000));
        assertEquals(Long.valueOf(15), client.syncHIncrBy("{b}t:h", "x", 5, 1, 1000));
        // x becomes 10+5=15 and y becomes 20+0.5=20.5.
        assertEquals(Double.valueOf(20.5), client.syncHIncrBy(bytes("{b}t:h"), bytes("y"), 0.5, 1, 1000));
        // n and z exist and none does not, so 2 fields are removed.
        assertEquals(Long.valueOf(2), client.syncHDel("{b}t:h", 1, 1000, "n", "z", "none"));
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("f", "2");
        expected.put("x", "15");
        expected.put("y", "20.5");
        assertEquals(expected, node7000.hgetAll("{b}t:h"));
    }

    @Test
    public void pushesAndInsertsIntoLists() {
        // RPUSHX on a missing key pushes nothing and returns 0, so the list starts empty below.
        assertEquals(Long.valueOf(0), client.syncRPushX("{b}t:l", "no", 1, 1000));
        assertEquals(Long.valueOf(2), client.syncRPush("{b}t:l", 1, 1000, "c", "d"));
        // LPUSH puts each value at the head in turn, b then a, so the list reads a b c d.
        assertEquals(Long.valueOf(4), client.syncLPush(bytes("{b}t:l"), 1, 1000, bytes("b"), bytes("a")));
        assertEquals(Long.valueOf(5), client.syncRPushX(bytes("{b}t:l"), bytes("e"), 1, 1000));
        assertEquals(Long.valueOf(6), client.syncLPushX("{b}t:l", "z", 1, 1000));
        // bc goes before the first c and cd after it, lengths 7 and 8.
        assertEquals(Long.valueOf(7), client.syncLInsert("{b}t:l", ListCommands.Position.BEFORE, "c", "bc", 1, 1000));
        assertEquals(Long.valueOf(8), client.syncLInsert(bytes("{b}t:l"), ListCommands.Position.AFTER, bytes("c"),
                bytes("cd"), 1, 1000));
        assertEquals(Arrays.asList("z", "a", "b", "bc", "c", "cd", "d", "e"), node7000.lrange("{b}t:l", 0, -1));
    }

    @Test
    public void editsLists() {
        node7000.rpush("{b}t:l", "a", "x", "b", "x", "c", "x");
        // Count 2 removes the first two x from the head: a b c x; LSET -1 then makes it a b c y,
        // and LTRIM 1 -1 leaves b c y.
        assertEquals(Long.valueOf(2), client.syncLRem("{b}t:l", 2, "x", 1, 1000));
        assertTrue(client.syncLSet(bytes("{b}t:l"), -1, bytes("y"), 1, 1000));
        assertTrue(client.syncLTrim("{b}t:l", 1, -1, 1, 1000));
        assertEquals(Arrays.asList("b", "c", "y"), node7000.lrange("{b}t:l", 0, -1));
        // Count -1 removes one c searching from the tail: b y; then B y, trimmed to B.
        assertEquals(Long.valueOf(1), client.syncLRem(bytes("{b}t:l"), -1, bytes("c"), 1, 1000));
        assertTrue(client.syncLSet("{b}t:l", 0, "B", 1, 1000));
        assertTrue(client.syncLTrim(bytes("{b}t:l"), 0, 0, 1, 1000));
        assertEquals(Collections.singletonList("B"), node7000.lrange("{b}t:l", 0, -1));
    }

    @Test
    public void popsFromLists() {
        node7000.rpush("{b}t:l", "a", "b", "c", "d");
        assertEquals("a", client.syncLPop("{b}t:l", 1, 1000));
        assertArrayEquals(bytes("b"), client.syncLPop(bytes("{b}t:l"), 1, 1000));
        assertEquals("d", client.syncRPop("{b}t:l", 1, 1000));
        assertArrayEquals(bytes("c"), client.syncRPop(bytes("{b}t:l"), 1, 1000));
        // Popping an empty list returns null in both forms.
        assertNull(client.syncLPop("{b}t:l", 1, 1000));
        assertNull(client.syncRPop(bytes("{b}t:l"), 1, 1000));
    }

    @Test
    public void writesSets() {
        assertEquals(Long.valueOf(3), client.syncSAdd("{b}t:set", 1, 1000, "a", "b", "c"));
        // Only d is new, so SADD counts 1.
        assertEquals(Long.valueOf(1), client.syncSAdd(bytes("{b}t:set"), 1, 1000, bytes("c"), bytes("d")));
        assertEquals(Long.valueOf(2), client.syncSRem("{b}t:set", 1, 1000, "a", "b", "none"));
        assertEquals(Long.valueOf(1), client.syncSRem(bytes("{b}t:set"), 1, 1000, bytes("c")));
        assertEquals("d", client.syncSPop("{b}t:set", 1, 1000));
        // The set became empty after popping d, so SPOP returns null; e is then added to test the
        // byte[] form with a value.
        assertNull(client.syncSPop(bytes("{b}t:set"), 1, 1000));
        node7000.sadd("{b}t:set", "e");
        assertArrayEquals(bytes("e"), client.syncSPop(bytes("{b}t:set"), 1, 1000));
    }

    @Test
    public void writesSortedSets() {
        assertTrue(client.syncZAdd("{b}t:z", 1, "a", 1, 1000));
        // ZADD on an existing member returns false while changing its score to 1.5.
        assertFalse(client.syncZAdd(bytes("{b}t:z"), 1.5, bytes("a"), 1, 1000));
        for (String member : Arrays.asList("b", "c", "d", "e", "f")) {
            // Scores: b 11, c 12, d 13, e 14, f 15.
            assertTrue(client.syncZAdd(bytes("{b}t:z"), 10 + member.charAt(0) - 'a', bytes(member), 1, 1000));
        }
        // a goes from 1.5 to 4.0 and e from 14 to 16.
        assertEquals(Double.valueOf(4.0), client.syncZIncrBy("{b}t:z", 2.5, "a", 1, 1000));
        assertEquals(Double.valueOf(16.0), client.syncZIncrBy(bytes("{b}t:z"), 2, bytes("e"), 1, 1000));
        // a 4, b 11, c 12, d 13, f 15, e 16
        assertEquals(Long.valueOf(2), client.syncZRemRange("{b}t:z", 0, 1, 1, 1000));
        // Rank -1 -1 removes the highest score, e; then the 12 to 12.5 range takes c, and 14 to
        // 14.5 matches nothing left.
        assertEquals(Long.valueOf(1), client.syncZRemRange(bytes("{b}t:z"), -1, -1, 1, 1000));
        assertEquals(Long.valueOf(1), client.syncZRemRangeByScore("{b}t:z", 12, 12.5, 1, 1000));
        assertEquals(Long.valueOf(0), client.syncZRemRangeByScore(bytes("{b}t:z"), 14, 14.5, 1, 1000));
        assertEquals(Long.valueOf(1), client.syncZRem("{b}t:z", 1, 1000, "d", "none"));
        assertEquals(Long.valueOf(0), client.syncZRem(bytes("{b}t:z"), 1, 1000, bytes("d")));
        assertEquals(Collections.singletonList("f"), node7000.zrange("{b}t:z", 0, -1));
    }

    @Test
    public void failsWhenFewerReplicasConfirm() {
        try {
            // Two confirmations are asked of 7000, which has one replica; WAIT gives up after 200
            // ms.
            client.syncSet("{b}t:s", "v", 2, 200);
            fail("7000 has one replica");
        } catch (SyncReplFailException e) {
            // The exception carries the one confirmation and SET's own result.
            assertEquals(1, e.getSyncResult().getSyncNumber());
            assertEquals(Boolean.TRUE, e.getSyncResult().getOpResult());
        }
        // The write itself is applied.
        assertEquals("v", node7000.get("{b}t:s"));
        try {
            // 7001 has no replica, so zero replicas confirm; the INCR result is 1.
            client.syncIncr(bytes("{a}t:c"), 1, 200);
            fail("7001 has no replica");
        } catch (SyncReplFailException e) {
            assertEquals(0, e.getSyncResult().getSyncNumber());
            assertEquals(1L, e.getSyncResult().getOpResult());
        }
        assertEquals(Arrays.asList("syncset FAIL", "syncincr FAIL"), resultsOfRecords());
        // With syncNum 0 no confirmation is needed; the result 2 shows the failed call's increment
        // was applied.
        assertEquals(Long.valueOf(2), client.syncIncr(bytes("{a}t:c"), 0, 200));
    }

    @Test
    public void retriesOnceAfterMoved() throws InterruptedException {
        String key = "moved";
        // moveSlot checks the move by the redirect node 7002 gives for the key "moved", so this
        // slot must be the one that key maps to.
        int slot = 1999;
        String id7000 = node7000.clusterMyId();
        String id7001 = node7001.clusterMyId();
        // The shared factory's cached map still sends the slot to 7000, so the first attempt meets
        // MOVED; one SUCCESS record shows the refresh and retry end as a single recorded call.
        moveSlot(slot, node7001, id7001, node7000, 7001);
        try {
            RECORDS.clear();
            // syncNum 0 because 7001 has no replica.
            assertTrue(client.syncSet(key, "on 7001", 0, 1000));
            assertEquals(Collections.singletonList("syncset SUCCESS"), resultsOfRecords());
            assertEquals("on 7001", node7001.get(key));
            // Removed before the slot is given back, so no key stays on a node that no longer
            // serves its slot.
            node7001.del(key);

            // A factory that cannot refresh its slot map meets MOVED again on the retry.
            moveSlot(slot, node7000, id7000, node7001, 7000);
            // Delegates to the shared factory, whose refreshed map now points at 7001, while
            // refresh does nothing, so the retry meets MOVED again and the client throws
            // SlotsMovedException with one FAIL record.
            SyncReplClient stale = new SyncReplClient(new ConnectionFactory() {
                public Connection getConnection(byte[] routingKey) {
                    return factory.getConnection(routingKey);
                }

                public void refresh() {
                }
            }, new StringSerializer(), null);
            RECORDS.clear();
            try {
                stale.syncDel(bytes(key), 0, 1000);
                fail("the slot is back on 7000");
            } catch (SlotsMovedException e) {
                assertEquals(Collections.singletonList("syncdel FAIL"), resultsOfRecords());
            }
        } finally {
            // Runs even when an assertion fails, so the slot always ends on 7000 and the key never
            // lingers on 7001.
            if (node7001.clusterCountKeysInSlot(slot) > 0) {
                node7001.del(key);
            }
            moveSlot(slot, node7000, id7000, node7001, 7000);
        }
    }

    /**
     * Assigns the slot to the target master on both masters, makes that assignment win by giving
     * the target the one highest epoch, and waits until the replica 7002 sends the slot there.
     */
    private static void moveSlot(int slot, Jedis target, String targetId, Jedis other, int targetPort)
            throws InterruptedException {
        // A bump before every node knows the current epoch could give two masters the same one.
        for (int i = 0; i < 100 && !(currentEpoch(node7000).equals(currentEpoch(node7001))
                && currentEpoch(node7001).equals(currentEpoch(node7002))); i++) {
            // Waits up to 100 × 100 ms = 10 s for all three nodes to report the same current
            // epoch.
            Thread.sleep(100);
        }
        // Both masters are told, so neither keeps claiming the slot.
        target.clusterSetSlotNode(slot, targetId);
        other.clusterSetSlotNode(slot, targetId);
        // Gives the target a new highest epoch, so its claim wins when configurations spread.
        target.clusterBumpEpoch();
        for (int i = 0; i < 100; i++) {
            try {
                // The replica 7002 answers MOVED with the slot's current master, so a redirect to
                // targetPort shows the move has reached it.
                node7002.get("moved");
            } catch (JedisMovedDataException e) {
                if (e.getTargetNode().getPort() == targetPort) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        // Reached only when 10 s of polling never saw the redirect.
        fail("slot " + slot + " did not move to " + targetPort);
    }

    private static String currentEpoch(Jedis node) {
        // CLUSTER INFO lines end in CR LF; the returned text keeps the "cluster_current_epoch:"
        // label, which is the same on every node, so comparing whole strings compares the numbers.
        String info = node.clusterInfo();
        int start = info.indexOf("cluster_current_epoch:");
        return info.substring(start, info.indexOf('\r', start));
    }

    @Test
    public void rethrowsServerErrorsAsTheyAre() {
        node7000.set("{b}t:s", "v");
        try {
            // LPUSH on a string key makes the server reply WRONGTYPE.
            client.syncLPush("{b}t:s", 1, 1000, "x");
            fail("a string is not a list");
        } catch (JedisDataException e) {
            // The exact class, not a subclass or wrapper, is what the client rethrows.
            assertSame(JedisDataException.class, e.getClass());
            assertTrue(e.getMessage().startsWith("WRONGTYPE"));
        }
        assertEquals(Collections.singletonList("synclpush FAIL"), resultsOfRecords());
    }

    @Test
    public void reportsASocketTimeout() {
        // A 300 ms socket timeout, much shorter than the default factory's.
        SyncReplClient impatient = new SyncReplClient(new ClusterConnectionFactory("127.0.0.1", 7000, 300),
                new StringSerializer(), null);
        try {
            // WAIT for two replicas with no timeout never returns.
            impatient.syncSet("{b}t:s", "v", 2, 0);
            fail("the read should time out");
        } catch (ConnectionTimeoutException e) {
            // The timeout is recorded as TIMEOUT, not FAIL.
            assertEquals(Collections.singletonList("syncset TIMEOUT"), resultsOfRecords());
        }
    }

    @Test
    public void recordsEachCall() {
        client.syncSet("{b}t:s", "hello", 1, 1000);
        client.syncRPush(bytes("{b}t:l"), 1, 1000, bytes("ab"), bytes("cde"), bytes("f"));
        client.syncDel("{b}t:s", 1, 1000);
        assertEquals(3, RECORDS.size());
        // Value bytes only: "hello" is 5, "ab" + "cde" + "f" is 2+3+1=6, and DEL carries no value,
        // so 0; keys are not counted.
        assertTrue(RECORDS.get(0), RECORDS.get(0).matches("syncset SUCCESS \\d{1,3} ms 5 bytes"));
        assertTrue(RECORDS.get(1), RECORDS.get(1).matches("syncrpush SUCCESS \\d{1,3} ms 6 bytes"));
        assertTrue(RECORDS.get(2), RECORDS.get(2).matches("syncdel SUCCESS \\d{1,3} ms 0 bytes"));
    }

    @Test
    public void emptyHMSetSendsAndRecordsNothing() {
        // An empty map returns true without creating the key or writing a record.
        assertTrue(client.syncHMSet("{b}t:h", new HashMap<String, String>(), 1, 1000));
        assertTrue(client.syncHMSet(bytes("{b}t:h"), new HashMap<byte[], byte[]>(), 1, 1000));
        assertFalse(node7000.exists("{b}t:h"));
        assertTrue(RECORDS.isEmpty());
    }

    /**
     * The operation and result type of each record, for example "syncset SUCCESS".
     */
    private static List<String> resultsOfRecords() {
        // Drops the elapsed time and byte count, which vary between runs.
        List<String> results = new ArrayList<String>();
        for (String record : RECORDS) {
            String[] parts = record.split(" ");
            results.add(parts[0] + " " + parts[1]);
        }
        return results;
    }
}
