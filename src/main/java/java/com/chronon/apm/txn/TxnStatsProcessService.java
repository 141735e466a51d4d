/*
 * Singleton that moves finished root transactions off application threads. addTxn enqueues them,
 * and one background thread started by init takes each from the queue and feeds it to its
 * application's TxnStatsCollection and TracingService. onDrip hands the collected stats and traces
 * to a MetricCollection and installs fresh stats collections, while the tracing services are kept
 * and drained through drip. consume and onDrip both lock the instance, so a drip never runs in the
 * middle of a transaction being applied. shutDown enqueues a poison pill that stops the loop after
 * the transactions ahead of it.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.poll.AppMetrics;
import java.com.chronon.apm.poll.MetricCollection;
import java.com.chronon.apm.utils.APMThreadFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TxnStatsProcessService implements Runnable {

    public static final TxnStatsProcessService INSTANCE = new TxnStatsProcessService();

    private static volatile ExecutorService executorService;
    private static Set<String> excludedExceptions;

    /**
     * Must run before queued transactions can be consumed or onDrip is called. The
     * excluded-exception set is built before the stats collections, because each collection
     * receives that set.
     */
    public static void init(AgentConfig agentConfig) {

        Set<String> ignoredExceptions = agentConfig.getIgnoredExceptions();
        if (ignoredExceptions == null) {
            excludedExceptions = ImmutableSet.of();
        } else {
            excludedExceptions = ImmutableSet.copyOf(ignoredExceptions);
        }

        // The configuration fields and the first map are set while holding the instance lock,
        // which consume and onDrip also take.
        synchronized (INSTANCE) {
            INSTANCE.defaultAppName = agentConfig.getAppName();
            INSTANCE.isMultiApp = agentConfig.isEnableAppAutoName();
            INSTANCE.initAppStatsMap();
        }

        executorService = Executors.newSingleThreadExecutor(new APMThreadFactory("Txn Data Processor"));
        executorService.submit(INSTANCE);
    }

    /**
     * Waits up to four seconds for transactions ahead of the pill to be processed; an interrupt
     * ends the wait early.
     */
    public static void shutDown() {
        INSTANCE.terminate();
        executorService.shutdown();
        try {
            executorService.awaitTermination(4, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Compared by identity, so no real transaction can ever match it.
     */
    private final Object POISON_PILL = new Object();
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();


    private Map<String, PerAppStats> appToTxnStats;  // per app
    private boolean isMultiApp;
    private String defaultAppName;

    private TxnStatsProcessService() {
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Blocks until an item arrives. The catch sits outside the loop, so any Throwable
                // while consuming is logged and ends the loop.
                Object object = queue.take();

                if (object == POISON_PILL) {
                    break;
                }
                consume((TransactionRoot) object);
            }
        } catch (Throwable e) {
            Log.exception(e);
        }
    }

    private synchronized void consume(TransactionRoot transaction) {
        // In multi-app mode the name comes from the transaction, and transactions without one are
        // dropped; otherwise everything goes to the default application.
        String appName = isMultiApp ? transaction.getAppName() : defaultAppName;

        if (appName != null) {
            PerAppStats appStats = appToTxnStats.get(appName);
            if (appStats == null) {
                appStats = newAppStatsServices(appName);
                appToTxnStats.put(appName, appStats);
            }

            appStats.txnStatsCollection.processTxn(transaction);
            appStats.tracingService.processTxn(transaction);
        }
    }

    /**
     * The map itself is reused. Each application keeps its TracingService, while initAppStatsMap
     * gives it a new TxnStatsCollection, so the handed-off collections are no longer written to.
     * An application with no new transactions reports an empty collection on the next drip.
     */
    public synchronized void onDrip(MetricCollection metricCollection) {
        Map<String, PerAppStats> oldMap = appToTxnStats;
        for (Map.Entry<String, PerAppStats> entry : oldMap.entrySet()) {
            AppMetrics appMetrics = new AppMetrics(entry.getKey());
            appMetrics.setTxnStats(entry.getValue().txnStatsCollection);
            appMetrics.setTraces(entry.getValue().tracingService.drip());
            metricCollection.appMetrics.add(appMetrics);
        }
        initAppStatsMap();
    }

    private static class PerAppStats {
        public TxnStatsCollection txnStatsCollection;
        public final TracingService tracingService;

        public PerAppStats(TxnStatsCollection txnStatsCollection, TracingService tracingService) {
            this.txnStatsCollection = txnStatsCollection;
            this.tracingService = tracingService;
        }
    }

    /**
     * The first call creates the map and, in single-app mode, registers the default application up
     * front. Later calls only swap in fresh stats collections and keep the same applications and
     * tracing services.
     */
    private void initAppStatsMap() {
        if (appToTxnStats == null) {
            appToTxnStats = new HashMap<String, PerAppStats>();
            if (!isMultiApp) {
                appToTxnStats.put(defaultAppName, newAppStatsServices(defaultAppName));
            }
        } else {
            for (Map.Entry<String, PerAppStats> entry : appToTxnStats.entrySet()) {
                PerAppStats value = entry.getValue();
                value.txnStatsCollection = new TxnStatsCollection(entry.getKey(), excludedExceptions, AgentConfig.INSTANCE);
            }
        }
    }

    private PerAppStats newAppStatsServices(String appName) {
        return new PerAppStats( //
                new TxnStatsCollection(appName, excludedExceptions, AgentConfig.INSTANCE), //
                new TracingService());
    }


    /**
     * Transactions with a null or empty name are not queued; the queue is built without a
     * capacity, so put does not wait for space.
     */
    public void addTxn(TransactionRoot transaction) {
        if (!Strings.isNullOrEmpty(transaction.getName())) {
            try {
                queue.put(transaction);
            } catch (InterruptedException e) {
            } catch (Throwable e) {
                Log.exception(e);
            }
        }
    }

    /**
     * The pill goes behind anything already queued, so those transactions are processed first.
     */
    public void terminate() {
        try {
            queue.put(POISON_PILL);
        } catch (InterruptedException e) {
        }
    }

}
