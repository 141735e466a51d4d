/*
 * Captures standard output while two transactions run with both debug settings on. It expects one
 * printed line per transaction and parses the second line as JSON stats.
 */
package com.chronon.apm;

import static com.chronon.apm.Txns.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.txn.TransactionRoot;
import java.com.chronon.apm.txn.TxnStatsProcessService;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Runs in a fork of its own, whose system properties (agent/pom.xml) turn both debug settings on.
 */
public class DebugSettingsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void statsInMillisArePrintedAfterEachTransaction() throws Exception {
        TxnStatsProcessService.init(AgentConfig.INSTANCE);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TransactionRoot txn = Txns.begin("page");
            Thread.sleep(30);
            Txns.end(txn);
            Txns.end(Txns.begin("other"));
            Txns.drip();
        } finally {
            // Restored in finally, so a failure cannot leave System.out redirected for later
            // tests.
            System.setOut(stdout);
        }
        String[] lines = printed.toString().trim().split("\n");
        assertEquals(2, lines.length);
        Map<String, Object> stats = (Map<String, Object>) JSONValue.parse(lines[1]);
        List<Object> page = list(((Map<String, Object>) stats.get("noParent")).get("/page"));
        long millis = (Long) page.get(3);
        // After a 30 ms sleep a total in milliseconds is at least 30, while the same time in
        // nanoseconds would be 30,000,000, far above the 30000 bound.
        assertTrue(millis + " ms", millis >= 30 && millis < 30000);
        // Index 4 is the error count.
        assertEquals(0L, page.get(4));
    }
}
