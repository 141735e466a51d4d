/*
 * The first test drips two shop transactions, registers ids for some names in IdMappingService,
 * and checks that after createIdMap the mapped names move to id-keyed sections while the others
 * keep their names. The second test checks the names the transaction's SQL parser gives, and that
 * CachedSQLParsingManager calls its wrapped parser once for a repeated statement.
 */
package com.chronon.apm;

import static com.chronon.apm.Txns.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.com.chronon.apm.connection.IdMappingService;
import java.com.chronon.apm.db.sql.CachedSQLParsingManager;
import java.com.chronon.apm.db.sql.ISQLParsingManager;
import java.com.chronon.apm.db.sql.parse.SQLParsingManager;
import java.com.chronon.apm.poll.AppMetrics;
import java.com.chronon.apm.txn.AsyncTxnState;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.TransactionRoot;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class IdMappingAndSqlTest {

    @Test
    @SuppressWarnings("unchecked")
    public void mappedNamesMoveUnderTheirIds() throws Exception {
        Txns.init("chronon.appName", "shop");
        TransactionRoot mapped = Txns.begin("mapped");
        AsyncTxnState state = new AsyncTxnState(mapped);
        mapped.setAsyncState(state);
        mapped.setUpcomingAsyncMetricName("mail");
        // run() ends the async tracer on this thread straight away, before the root ends.
        Txns.ending(mapped, state.registerAsyncTracer(), 0).run();
        MethodTracer db = new MethodTracer(mapped, "db");
        mapped.startMethodTrace(db);
        mapped.endMethodTraceWithException(db, new IllegalStateException());
        TransactionRoot unmapped = Txns.begin("unmapped");
        Txns.call(unmapped, "db");
        Txns.end(unmapped);
        Txns.end(mapped);

        // Ids are keyed by app and name, plus parent and async flag for child metrics; /unmapped
        // is mapped only under app "other", so under shop it keeps its name.
        IdMappingService ids = new IdMappingService();
        ids.putId("shop", "/mapped", 1);
        ids.putParentedId("shop", "db", "/mapped", false, 2);
        ids.putParentedId("shop", "Async/mail", "/mapped", true, 3);
        ids.putId("other", "/unmapped", 4);
        AppMetrics shop = Txns.appMetrics(Txns.drip(), "shop");
        shop.getTxnStats().createIdMap(ids);

        Map<String, Object> app = Txns.json(shop);
        // Ids become JSON object keys, so /mapped reads back as the string "1".
        assertEquals(new HashSet<String>(Arrays.asList("1", "/unmapped")), at(app, "txnStats", "noParent").keySet());
        assertEquals(Collections.singleton("/unmapped"), at(app, "txnStats", "parent", "named").keySet());
        assertEquals(Collections.singleton("2"), at(app, "txnStats", "parent", "id").keySet());
        // Async/mail was the only async metric and it has id 3, which leaves the named async
        // section empty.
        assertEquals(Collections.emptyMap(), at(app, "txnStats", "async", "named"));
        assertEquals(Collections.singleton("3"), at(app, "txnStats", "async", "id").keySet());
        // The exception recorded from the db tracer carries the transaction's id instead of its
        // name.
        assertEquals("1", ((Map<String, Object>) Txns.list(app.get("exceptions")).get(0)).get("txName"));
    }

    @Test
    public void statementsAreNamedByOperationAndTableAndParsedOncePerTransaction() {
        TransactionRoot txn = new TransactionRoot();
        ISQLParsingManager parser = txn.getSqlParsingManager();
        assertEquals("SQL/select/users", parser.parse("SELECT * FROM users WHERE id = ?"));
        // DOTALL lets the match cross the newline, the optional quote skips the backtick, and the
        // alias o is ignored.
        assertEquals("SQL/select/orders", parser.parse("select count(*)\nfrom `orders` o join items i on o.id = i.order_id"));
        // Dots belong to the table character class, so a schema-qualified name stays whole.
        assertEquals("SQL/insert/shop.orders", parser.parse("INSERT INTO shop.orders (id) VALUES (?)"));
        // The pattern's leading \s* absorbs the spaces.
        assertEquals("SQL/update/items", parser.parse("  update items set price = ?"));
        assertEquals("SQL/delete/carts", parser.parse("DELETE FROM carts WHERE id = ?"));
        // Empty input skips matching and gives SQL/other, as does CREATE, which none of the four
        // operations matches.
        assertEquals("SQL/other", parser.parse(""));
        assertEquals("SQL/other", parser.parse("CREATE TABLE users (id int)"));
        // The transaction hands back the same parser instance each time.
        assertSame(parser, txn.getSqlParsingManager());

        final AtomicInteger parsed = new AtomicInteger();
        // Wraps the real parser with a counter of how often it runs.
        ISQLParsingManager cached = new CachedSQLParsingManager(new ISQLParsingManager() {
            @Override
            public String parse(String sql) {
                parsed.incrementAndGet();
                return SQLParsingManager.INSTANCE.parse(sql);
            }
        });
        assertEquals(cached.parse("SELECT a FROM b"), cached.parse("SELECT a FROM b"));
        assertEquals(1, parsed.get());
    }
}
