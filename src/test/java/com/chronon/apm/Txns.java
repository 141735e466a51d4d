package com.chronon.apm;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.poll.AppMetrics;
import java.com.chronon.apm.poll.MetricCollection;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TransactionRoot;
import java.com.chronon.apm.txn.TxnStatsProcessService;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Plays the instrumentation in tests: transactions as it traces them, and the JSON of a drip.
 */
@SuppressWarnings("unchecked")
final class Txns {

    /**
     * Starts the service with settings built from the given property names and values.
     */
    static void init(String... keysAndValues) {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        TxnStatsProcessService.init(new AgentConfig(properties));
    }

    static TransactionRoot begin(String name) {
        TransactionRoot txn = new TransactionRoot();
        txn.replaceExistingTxnOnThread();
        txn.setName(name, 1);
        txn.startMethodTrace(new MethodTracer(txn, null));
        return txn;
    }

    static MethodTracer call(Transaction txn, String metric) {
        MethodTracer tracer = new MethodTracer(txn, metric);
        txn.startMethodTrace(tracer);
        txn.endMethodTrace(tracer, null);
        return tracer;
    }

    static void end(Transaction txn) {
        txn.endMethodTrace(txn.getRootMethodTracer(), null);
    }

    /**
     * Ends the transaction after one tracer of it has ended with the exception.
     */
    static void failing(TransactionRoot txn, Throwable exception) {
        MethodTracer tracer = new MethodTracer(txn, "work");
        txn.startMethodTrace(tracer);
        txn.endMethodTraceWithException(tracer, exception);
        end(txn);
    }

    /**
     * Work on another thread that ends the transaction's tracer after the given milliseconds.
     */
    static Runnable ending(final Transaction txn, final MethodTracer tracer, final long millis) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                txn.endMethodTrace(tracer, null);
            }
        };
    }

    /**
     * Where the tracer ended, in nanoseconds from the root tracer's start.
     */
    static long endOffset(Transaction txn, MethodTracer tracer) {
        return tracer.getStartTime() + tracer.getDuration() - txn.getRootMethodTracer().getStartTime();
    }

    /**
     * Stops the worker once it has consumed what was queued, then drips.
     */
    static MetricCollection drip() {
        TxnStatsProcessService.shutDown();
        MetricCollection metricCollection = new MetricCollection();
        TxnStatsProcessService.INSTANCE.onDrip(metricCollection);
        return metricCollection;
    }

    static Map<String, Object> json(AppMetrics appMetrics) throws IOException {
        StringWriter out = new StringWriter();
        appMetrics.writeJSONString(out);
        return (Map<String, Object>) JSONValue.parse(out.toString());
    }

    static AppMetrics appMetrics(MetricCollection metricCollection, String appName) {
        for (AppMetrics appMetrics : metricCollection.appMetrics) {
            if (appName.equals(appMetrics.getAppName())) {
                return appMetrics;
            }
        }
        throw new AssertionError("no app " + appName);
    }

    static Map<String, Object> app(MetricCollection metricCollection, String appName) throws IOException {
        return json(appMetrics(metricCollection, appName));
    }

    /**
     * The JSON object at a path of keys, such as "txnStats", "parent", "named".
     */
    static Map<String, Object> at(Map<String, Object> json, String... path) {
        for (String key : path) {
            json = (Map<String, Object>) json.get(key);
        }
        return json;
    }

    static List<Object> list(Object json) {
        return (List<Object>) json;
    }
}
