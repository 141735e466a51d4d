/*
 * Exercises transaction tracing end to end through the Txns helpers. Each test opens a transaction
 * on the current thread, starts and ends method tracers under its root tracer, and ends it. It
 * then drips the stats service and reads the app's JSON. Txns.drip shuts the worker down only
 * after it has consumed what was queued, so the JSON is read after every ended transaction has
 * been processed.
 */
package com.chronon.apm;

import static com.chronon.apm.Txns.at;
import static com.chronon.apm.Txns.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TransactionRoot;
import java.com.chronon.apm.txn.TxnHolder;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class TracingTest {

    /**
     * Runs before each test so that every transaction falls under the app name shop, which the
     * JSON lookups use.
     */
    @Before
    public void init() {
        Txns.init("chronon.appName", "shop");
    }

    @Test
    public void tracedTransactionIsQueuedWithChildStatsAndGivesTheThreadBack() throws Exception {
        TransactionRoot outer = new TransactionRoot();
        // Installs a first transaction so the test can check that ending the second one hands the
        // thread back to it.
        outer.replaceExistingTxnOnThread();
        TransactionRoot txn = Txns.begin("checkout");
        assertSame(txn, TxnHolder.getExistingTransaction());

        MethodTracer db = new MethodTracer(txn, "db");
        txn.startMethodTrace(db);
        // Started while db is open, so row becomes db's child, and ending it returns the current
        // tracer to db.
        MethodTracer row = Txns.call(txn, "db/row");
        assertSame(db, row.getParent());
        assertSame(db, txn.getCurrentMethodTracer());
        txn.endMethodTrace(db, null);
        assertSame(txn.getRootMethodTracer(), txn.getCurrentMethodTracer());
        // Ending the root tracer ends the transaction, which restores outer on the thread and
        // feeds the stats read below.
        Txns.end(txn);
        assertSame(outer, TxnHolder.getExistingTransaction());

        long total = txn.getRootMethodTracer().getDuration();
        assertEquals(total, txn.getTotalDuration());
        Map<String, Object> stats = at(Txns.app(Txns.drip(), "shop"), "txnStats");
        // The name gains a leading slash. With one call, the count is 1 and the root duration
        // fills the three slots that follow it.
        assertEquals(Arrays.asList(1L, total, total, total, 0L), at(stats, "noParent").get("/checkout"));
        Map<String, Object> children = at(stats, "parent", "named", "/checkout");
        // Children are keyed by metric under the parent's name, and only db and db/row appear, so
        // the root tracer with no metric is not counted.
        assertEquals(Arrays.asList(1L, db.getDuration(), db.getDuration(), db.getDuration()), children.get("db"));
        assertEquals(1L, list(children.get("db/row")).get(0));
        assertEquals(2, children.size());
    }

    @Test
    public void onlyHigherPrioritiesRenameAndUnnamedTransactionsAreNotQueued() throws Exception {
        TransactionRoot txn = Txns.begin("first");
        // Priority 1 only equals the priority that begin used, so the name stays /first.
        txn.setName("second", 1);
        assertEquals("/first", txn.getName());
        txn.setName("/second", 2);
        // Ignoring at priority 2 does not outrank the name set at 2, but 3 clears it.
        txn.ignore(2);
        assertEquals("/second", txn.getName());
        txn.ignore(3);
        assertNull(txn.getName());
        Txns.end(txn);
        txn.setName("third", 3);
        assertEquals("/third", txn.getName());

        // App names are trimmed and stripped of slashes, and an empty result is rejected.
        assertFalse(txn.setAppName("/"));
        assertFalse(txn.setAppName("  "));
        assertTrue(txn.setAppName(" /shop "));
        assertEquals("shop", txn.getAppName());

        Txns.end(Txns.begin("named"));
        // Only /named is counted, because the transaction that was ignored before it ended was not
        // queued.
        assertEquals(1, at(Txns.app(Txns.drip(), "shop"), "txnStats", "noParent").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tracerAtLeastAsSlowAsTheThresholdKeepsItsStackTrace() throws Exception {
        Transaction.setStackThreshold(20);
        try {
            TransactionRoot txn = Txns.begin("slow");
            MethodTracer slow = new MethodTracer(txn, "slow");
            txn.startMethodTrace(slow);
            // Sleeping 25 ms against a threshold of 20 makes slow reach it, while fast ends at
            // once.
            Thread.sleep(25);
            txn.endMethodTrace(slow, null);
            Txns.call(txn, "fast");
            Txns.end(txn);
        } finally {
            // The threshold is restored in finally, so a failed step cannot leave later tests
            // capturing stacks.
            Transaction.setStackThreshold(0);
        }
        Map<String, Object> trace = (Map<String, Object>) list(Txns.app(Txns.drip(), "shop").get("traces")).get(0);
        Map<String, Object> slow = (Map<String, Object>) list(trace.get("tracers")).get(0);
        Map<String, Object> fast = (Map<String, Object>) list(trace.get("tracers")).get(1);
        assertEquals("slow", slow.get("metric"));
        // The stack was captured on this thread, so the test class appears in it.
        assertTrue(list(slow.get("stackTrace")).toString().contains(getClass().getName()));
        assertFalse(fast.containsKey("stackTrace"));
    }
}
