/*
 * Checks the stats one shop drip reports. Stats lists read [count, min, max, total, errors]. The
 * tests cover min and max across repeated names, custom child metrics merged into Custom/all,
 * error counts under the ignore list and response errors, a capped exception list that keeps
 * counting, auto-named apps, and the slowest-transaction trace, each test starting from Txns.init.
 */
package com.chronon.apm;

import static com.chronon.apm.Txns.at;
import static com.chronon.apm.Txns.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.com.chronon.apm.poll.MetricCollection;
import java.com.chronon.apm.txn.TransactionRoot;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

@SuppressWarnings("unchecked")
public class StatsTest {

    @Test
    public void statsPerTransactionAndChildrenWithCustomSegmentsCollapsedAboveFifteen() throws Exception {
        Txns.init("chronon.appName", "shop");
        TransactionRoot fast = Txns.begin("page");
        Txns.end(fast);
        TransactionRoot slow = Txns.begin("page");
        Thread.sleep(5);
        Txns.end(slow);
        TransactionRoot big = Txns.begin("big");
        for (int i = 0; i < 12; i++) {
            Txns.call(big, "m" + i);
        }
        for (int i = 0; i < 8; i++) {
            Txns.call(big, "Custom/c" + i);
        }
        Txns.end(big);

        Map<String, Object> stats = at(Txns.app(Txns.drip(), "shop"), "txnStats");
        long min = fast.getTotalDuration();
        long max = slow.getTotalDuration();
        // Two /page runs give count 2, fast as min, slow as max, their sum as total and no errors.
        assertEquals(Arrays.asList(2L, min, max, min + max, 0L), at(stats, "noParent").get("/page"));
        Map<String, Object> children = at(stats, "parent", "named", "/big");
        // The 20 child calls are expected to become 13 entries: the 12 m metrics plus one
        // Custom/all counting the 8 custom calls.
        assertEquals(13, children.size());
        assertEquals(8L, list(children.get("Custom/all")).get(0));
    }

    @Test
    public void errorsAreCountedAndExceptionsListedOncePerNameAndClass() throws Exception {
        // AgentConfig trims the split entries, so the space before
        // java.lang.IllegalArgumentException does not stop it from matching.
        Txns.init("chronon.appName", "shop", "chronon.ignoredExceptions", "x.Other, java.lang.IllegalArgumentException");
        Txns.failing(Txns.begin("thrown"), new IllegalStateException("one"));
        Txns.failing(Txns.begin("thrown"), new IllegalStateException("two"));
        TransactionRoot custom = Txns.begin("custom");
        // A custom throwable and its params are set before a different exception ends the
        // transaction; the test expects one error, with the custom RuntimeException listed.
        custom.setCustomThrowable(new RuntimeException("custom"), Collections.singletonMap("order", "7"));
        Txns.failing(custom, new IllegalStateException("later"));
        TransactionRoot response = Txns.begin("response");
        // A response error counts as an error without adding an exception entry.
        response.setResponseError();
        Txns.end(response);
        Txns.failing(Txns.begin("ignored"), new IllegalArgumentException());
        // The ignored exception adds no error, but the response error still counts one.
        TransactionRoot ignoredWithResponse = Txns.begin("ignoredWithResponse");
        ignoredWithResponse.setResponseError();
        ignoredWithResponse.setThrowable(new IllegalArgumentException());
        Txns.end(ignoredWithResponse);

        Map<String, Object> app = Txns.app(Txns.drip(), "shop");
        Map<String, Object> noParent = at(app, "txnStats", "noParent");
        assertEquals(2L, list(noParent.get("/thrown")).get(4));
        assertEquals(1L, list(noParent.get("/custom")).get(4));
        assertEquals(1L, list(noParent.get("/response")).get(4));
        assertEquals(0L, list(noParent.get("/ignored")).get(4));
        assertEquals(1L, list(noParent.get("/ignoredWithResponse")).get(4));
        List<Object> exceptions = list(app.get("exceptions"));
        // Only /thrown and /custom are listed: the two /thrown failures share name and class and
        // merge, and the ignored or response-only errors add no entry.
        assertEquals(2, exceptions.size());
        Map<String, Object> thrown = (Map<String, Object>) exceptions.get(0);
        assertEquals("/thrown", thrown.get("txName"));
        assertEquals("java.lang.IllegalStateException", thrown.get("exceptionCls"));
        // The first message, "one", is kept when the second failure merges in.
        assertEquals("one", thrown.get("message"));
        assertEquals(2L, thrown.get("count"));
        Map<String, Object> customException = (Map<String, Object>) exceptions.get(1);
        assertEquals("java.lang.RuntimeException", customException.get("exceptionCls"));
        assertEquals(Collections.singletonMap("order", "7"), customException.get("customParams"));
    }

    @Test
    public void exceptionListHoldsTwentyPairsThatKeepCounting() throws Exception {
        Txns.init("chronon.appName", "shop");
        // 21 distinct names with the same exception class, one more than the list's 20 entries.
        for (int i = 0; i < 21; i++) {
            Txns.failing(Txns.begin("t" + i), new IllegalStateException());
        }
        // t0 fails again, and its entry's count is expected to reach 2 although the list is full.
        Txns.failing(Txns.begin("t0"), new IllegalStateException());
        Map<String, Object> app = Txns.app(Txns.drip(), "shop");
        List<Object> exceptions = list(app.get("exceptions"));
        assertEquals(20, exceptions.size());
        assertEquals(2L, ((Map<String, Object>) exceptions.get(0)).get("count"));
        // t20 has no list entry but still counts its error.
        assertEquals(1L, list(at(app, "txnStats", "noParent").get("/t20")).get(4));
    }

    @Test
    public void autoNamedTransactionsGoToTheirAppAndOthersAreDropped() throws Exception {
        Txns.init("chronon.appName", "shop");
        TransactionRoot named = Txns.begin("users");
        // With auto-naming off, the app name set here is expected to be ignored, leaving /users
        // under shop.
        named.setAppName("admin");
        Txns.end(named);
        assertTrue(at(Txns.app(Txns.drip(), "shop"), "txnStats", "noParent").containsKey("/users"));

        Txns.init("chronon.appName", "shop", "chronon.enableAppAutoName", "true");
        named = Txns.begin("users");
        named.setAppName("admin");
        Txns.end(named);
        // lost sets no app name and is expected under neither admin nor shop.
        Txns.end(Txns.begin("lost"));
        MetricCollection drip = Txns.drip();
        assertEquals(Collections.singleton("/users"), at(Txns.app(drip, "admin"), "txnStats", "noParent").keySet());
        assertTrue(at(Txns.app(drip, "shop"), "txnStats", "noParent").isEmpty());
    }

    @Test
    public void eachDripStartsANewIntervalWithItsSlowestTransaction() throws Exception {
        Txns.init("chronon.appName", "shop");
        Txns.end(Txns.begin("quick"));
        // /slow sleeps 5 ms between two quick runs, so the trace is expected to be its own.
        TransactionRoot slow = Txns.begin("slow");
        Thread.sleep(5);
        Txns.end(slow);
        Txns.end(Txns.begin("quick"));
        Map<String, Object> first = Txns.app(Txns.drip(), "shop");
        Map<String, Object> trace = (Map<String, Object>) list(first.get("traces")).get(0);
        assertEquals("/slow", trace.get("name"));
        assertEquals(slow.getTotalDuration(), trace.get("duration"));
        assertEquals(slow.startTimeInMs, trace.get("startTimeInMs"));

        // A drip after re-init is expected to carry nothing over, since MostExpensiveTxn.drip
        // clears its slowest transaction.
        Txns.init("chronon.appName", "shop");
        Map<String, Object> second = Txns.app(Txns.drip(), "shop");
        assertTrue(at(second, "txnStats", "noParent").isEmpty());
        assertTrue(list(second.get("traces")).isEmpty());
    }
}
