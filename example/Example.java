/*
 * Traces four requests on the main thread and then prints the data one drip hands over as JSON.
 * Each request installs a fresh transaction, opens a root tracer, then times an SQL child and a
 * render child, and the third request ends its render with an exception. After the service shuts
 * down, onDrip fills a new MetricCollection, which writes one JSON object per app.
 */
import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.poll.MetricCollection;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.TransactionRoot;
import java.com.chronon.apm.txn.TxnStatsProcessService;
import java.io.StringWriter;

/**
 * Plays the instrumented application: traces a few requests, then prints what one drip hands over.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        TxnStatsProcessService.init(AgentConfig.INSTANCE);

        request("/cart", "shop", null);
        request("/checkout", "shop", null);
        request("/checkout", "shop", new IllegalStateException("card declined"));
        request("/users", "admin", null);

        TxnStatsProcessService.shutDown();
        MetricCollection metricCollection = new MetricCollection();
        TxnStatsProcessService.INSTANCE.onDrip(metricCollection);
        StringWriter json = new StringWriter();
        metricCollection.writeJSONString(json);
        System.out.println(json);
    }

    private static void request(String uri, String contextPath, Exception failure) throws InterruptedException {
        TransactionRoot txn = new TransactionRoot();
        txn.replaceExistingTxnOnThread();
        txn.setName(uri, 1);
        txn.setAppName(contextPath);
        MethodTracer root = new MethodTracer(txn, null);
        txn.startMethodTrace(root);

        // MethodTracer takes its parent from the transaction's current tracer when it is built, so
        // each child is created only after the root has started.
        MethodTracer query = new MethodTracer(txn, txn.getSqlParsingManager().parse("SELECT * FROM items WHERE id = ?"));
        txn.startMethodTrace(query);
        Thread.sleep(5);
        txn.endMethodTrace(query, null);

        MethodTracer render = new MethodTracer(txn, "Custom/render");
        txn.startMethodTrace(render);
        Thread.sleep(2);
        if (failure != null) {
            // Ends the render tracer with the exception that request three passes in.
            txn.endMethodTraceWithException(render, failure);
        } else {
            txn.endMethodTrace(render, null);
        }
        txn.endMethodTrace(root, null);
    }
}
