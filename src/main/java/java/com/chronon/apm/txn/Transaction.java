/*
 * Tracks one unit of traced work on a thread. The first MethodTracer started becomes the root, and
 * each later one is recorded and becomes current. Ending a tracer either moves current back to its
 * parent or finishes the transaction. Finishing records the root tracer's duration and calls
 * sendForDripping once the async state reports complete. It then hands the thread's previous
 * transaction to TxnHolder. Names carry a priority so a higher-priority caller can override or
 * clear one set at a lower priority, and per-metric durations accumulate in a map of Stats keyed
 * by metric name.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.ISQLParsingManager;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class Transaction {

    /**
     * Shared by all transactions and held in nanoseconds although it is configured in
     * milliseconds, so 500 ms is stored as 500,000,000.
     */
    public static volatile long StackTraceThreshold;

    public static void setStackThreshold(int thresholdInMs) {
        StackTraceThreshold = TimeUnit.MILLISECONDS.toNanos(thresholdInMs);
    }

    private final Collection<MethodTracer> methodTracers = new ArrayList<MethodTracer>();

    private MethodTracer rootMethodTracer;

    private MethodTracer currentMethodTracer;

    private String name;

    /**
     * the name priority for sorting out conflicts.
     */
    private int namePriority;
    /**
     * Set from the root tracer in finish; getTotalDuration does not read it and returns the async
     * state's duration instead.
     */
    long totalDuration;

    final Map<String, Stats> metricStats = new HashMap<String, Stats>();

    int stackTraceCounter;
    boolean isPartialStackTrace;

    private String upcomingAsyncMetricName;

    private Transaction oldTxn;

    /**
     * Starts as a TxnState bound to this transaction. It is told about every finished tracer, and
     * finish only sends the transaction on when it reports complete.
     */
    @Nonnull
    private ITxnState asyncState = new TxnState(this);

    @Nonnull
    public ITxnState getAsyncState() {
        return asyncState;
    }

    public void setAsyncState(@Nonnull ITxnState asyncState) {
        this.asyncState = asyncState;
    }

    public abstract ISQLParsingManager getSqlParsingManager();

    public abstract TransactionRoot getRoot();

    /**
     * Remembers the transaction that was on the thread so that finish can pass it to
     * TxnHolder.clearTransaction when this one ends.
     */
    public void replaceExistingTxnOnThread() {
        Transaction existingTransaction = TxnHolder.getExistingTransaction();
        TxnHolder.setTxn(this);
        oldTxn = existingTransaction;
    }

    public void setUpcomingAsyncMetricName(String upcomingAsyncMetricName) {
        this.upcomingAsyncMetricName = upcomingAsyncMetricName;
    }

    /**
     * One-shot read: it returns the pending name and clears it, so a second call returns null
     * until the name is set again.
     */
    public String useUpcomingAsyncMetricName() {
        String name = upcomingAsyncMetricName;
        upcomingAsyncMetricName = null;
        return name;
    }

    @Nonnull
    public Map<String, Stats> getMetricStats() {
        return metricStats;
    }

    public boolean canSetName(int priority) {
        return priority > namePriority;
    }

    /**
     * Only a strictly higher priority wins, so ties keep the existing name. A missing leading
     * slash is added: "orders" becomes "/orders", and "/orders" stays as it is.
     */
    public void setName(String name, int priority) {
        if (priority > namePriority) {
            if (!name.startsWith("/")) {
                this.name = '/' + name;

            } else {
                this.name = name;
            }
            namePriority = priority;
        }
    }

    /**
     * Clears the name but leaves namePriority unchanged, so a later setName with the same priority
     * can still set a name.
     */
    public void ignore(int priority) {
        if (priority > namePriority) {
            name = null;
        }
    }

    void addMethodTracer(ITxnState txnState, MethodTracer tracer) {
        methodTracers.add(tracer);
    }

    public boolean setAppName(String appName) {
        return getRoot().setAppName(appName);
    }

    void addMetricStat(String metric, long duration) {
        if (metric != null) {
            addDurationToStatsMap(metricStats, metric, duration);
        }
    }

    /**
     * Creates the Stats entry the first time a metric name is seen, then adds the duration to it.
     */
    static void addDurationToStatsMap(Map<String, Stats> statsMap, String metric, long duration) {
        Stats stats = getStatsFromMap(statsMap, metric);
        stats.add(duration);
    }

    private static Stats getStatsFromMap(Map<String, Stats> statsMap, String metric) {
        Stats stats = statsMap.get(metric);
        if (stats == null) {
            stats = new Stats();
            statsMap.put(metric, stats);
        }
        return stats;
    }

    public Collection<MethodTracer> getMethodTracers() {
        return methodTracers;
    }

    public String getName() {
        return name;
    }

    /**
     * The first tracer becomes both root and current and is not added to methodTracers. Each later
     * tracer is appended and becomes current, and null tracers are ignored.
     */
    public void startMethodTrace(MethodTracer methodTracer) {
        if (methodTracer != null) {
            boolean isRoot = rootMethodTracer == null;
            if (isRoot) {
                setRootMethodTracer(methodTracer);
            } else {
                methodTracers.add(methodTracer);
                currentMethodTracer = methodTracer;
            }
        }
    }

    /**
     * The root ignores the exception if a custom error was already set; the tracer is then ended
     * with no return value.
     */
    public void endMethodTraceWithException(MethodTracer methodTracer, Throwable exception) {
        if (methodTracer != null) {
            getRoot().setThrowable(exception);
            endMethodTrace(methodTracer, null);

        }
    }

    public void endMethodTrace(MethodTracer methodTracer, @Nullable Object returnValue) {
        if (methodTracer != null) {
            methodTracer.finish(returnValue);
            asyncState.onTracerFinish(methodTracer);
            // Ending the current non-root tracer steps back to its parent. Ending the root, or any
            // tracer that is not current, finishes the whole transaction.
            if (methodTracer == currentMethodTracer && methodTracer != rootMethodTracer) {
                currentMethodTracer = methodTracer.getParent();
            } else {
                finish();
            }
        }
    }

    private void finish() {
        if (rootMethodTracer != null) {
            boolean nameCheck = true;
            // A root transaction with a null or empty name is neither timed nor sent; other kinds
            // only need a root tracer.
            if (this instanceof TransactionRoot) {
                nameCheck = !Strings.isNullOrEmpty(name);
            }

            if (nameCheck) {
                totalDuration = rootMethodTracer.getDuration();
                if (asyncState.isComplete()) {
                    sendForDripping();
                }
            }
        }
        // Runs whether or not anything was sent, so the thread's transaction is restored on every
        // finish.
        TxnHolder.clearTransaction(this, oldTxn);
    }

    abstract void sendForDripping();

    public long getTotalDuration() {
        return asyncState.getDuration();
    }

    private void setRootMethodTracer(MethodTracer methodTracer) {
        rootMethodTracer = methodTracer;
        currentMethodTracer = methodTracer;
    }

    @CheckForNull
    public MethodTracer getCurrentMethodTracer() {
        return currentMethodTracer;
    }

    @CheckForNull
    public MethodTracer getRootMethodTracer() {
        return rootMethodTracer;
    }

    @Nullable
    public String getAppName() {
        return getRoot().getAppName();
    }
}
