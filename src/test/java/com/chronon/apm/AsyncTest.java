/*
 * Checks that an async transaction finishes with whichever of its root and its registered async
 * tracers ends last, in both orders. rootFirst ends its root before two workers end its async
 * tracers; asyncFirst's single async tracer ends before its root. One shop drip is then read, and
 * the totals are compared with the last end offsets.
 */
package com.chronon.apm;

import static com.chronon.apm.Txns.at;
import static com.chronon.apm.Txns.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.com.chronon.apm.txn.AsyncTxnState;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.TransactionRoot;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class AsyncTest {

    @Test
    public void asyncTransactionsDripOnceAfterTheirLastTracer() throws Exception {
        Txns.init("chronon.appName", "shop");
        ExecutorService workers = Executors.newFixedThreadPool(2);

        TransactionRoot rootFirst = Txns.begin("rootFirst");
        AsyncTxnState rootFirstState = new AsyncTxnState(rootFirst);
        rootFirst.setAsyncState(rootFirstState);
        rootFirst.setUpcomingAsyncMetricName("mail");
        MethodTracer mail = rootFirstState.registerAsyncTracer();
        rootFirst.setUpcomingAsyncMetricName("audit");
        MethodTracer audit = rootFirstState.registerAsyncTracer();
        // Registering async tracers never makes them current, so the root stays current.
        assertSame(rootFirst.getRootMethodTracer(), rootFirst.getCurrentMethodTracer());
        Txns.end(rootFirst);
        Future<?> mailDone = workers.submit(Txns.ending(rootFirst, mail, 10));
        Future<?> auditDone = workers.submit(Txns.ending(rootFirst, audit, 20));
        // Both workers are awaited so that both async tracers have finished before the drip.
        mailDone.get();
        auditDone.get();

        TransactionRoot asyncFirst = Txns.begin("asyncFirst");
        AsyncTxnState asyncFirstState = new AsyncTxnState(asyncFirst);
        asyncFirst.setAsyncState(asyncFirstState);
        asyncFirst.setUpcomingAsyncMetricName("index");
        workers.submit(Txns.ending(asyncFirst, asyncFirstState.registerAsyncTracer(), 0)).get();
        Thread.sleep(10);
        Txns.end(asyncFirst);
        workers.shutdown();

        Map<String, Object> stats = at(Txns.app(Txns.drip(), "shop"), "txnStats");
        long rootFirstEnd = Math.max(Txns.endOffset(rootFirst, mail), Txns.endOffset(rootFirst, audit));
        // Index 0 is the count: /rootFirst is recorded once, although its tracers finished on
        // three threads.
        assertEquals(1L, list(at(stats, "noParent").get("/rootFirst")).get(0));
        // Index 3 is the total; AsyncTxnState keeps the largest end offset from the root's start,
        // so here it is the later of the two async ends.
        assertEquals(rootFirstEnd, list(at(stats, "noParent").get("/rootFirst")).get(3));
        assertEquals(Txns.endOffset(asyncFirst, asyncFirst.getRootMethodTracer()),
                list(at(stats, "noParent").get("/asyncFirst")).get(3));
        // The async stats are expected to be keyed Async/ plus each upcoming name.
        assertEquals(new HashSet<String>(Arrays.asList("Async/mail", "Async/audit")),
                at(stats, "async", "named", "/rootFirst").keySet());
        assertEquals(Collections.singleton("Async/index"), at(stats, "async", "named", "/asyncFirst").keySet());
        // Neither transaction has a synchronous child, so there are no parented stats.
        assertEquals(Collections.emptyMap(), at(stats, "parent", "named"));
    }
}
