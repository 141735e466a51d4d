package java.com.chronon.apm.txn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The state of a transaction that hands work to other threads. It is complete once its root
 * tracer and every registered async tracer have finished, in whatever order. Its calls may come
 * from several threads at once.
 */
public class AsyncTxnState extends TxnState {

    private final Set<MethodTracer> pendingTracers = new HashSet<MethodTracer>();
    private final Map<String, Stats> asyncStats = new HashMap<String, Stats>();
    private boolean rootFinished;
    private boolean completed;
    private long duration;

    public AsyncTxnState(Transaction transaction) {
        super(transaction);
    }

    /**
     * Creates the tracer of work handed to another thread, named by the transaction's upcoming
     * async metric name. It never becomes the current tracer; the worker ends it with the
     * transaction's endMethodTrace.
     */
    public synchronized MethodTracer registerAsyncTracer() {
        MethodTracer tracer = new MethodTracer(transaction, transaction.useUpcomingAsyncMetricName());
        transaction.addMethodTracer(this, tracer);
        pendingTracers.add(tracer);
        return tracer;
    }

    @Override
    public synchronized void onTracerFinish(MethodTracer methodTracer) {
        if (pendingTracers.remove(methodTracer)) {
            if (methodTracer.getMetricName() != null) {
                Transaction.addDurationToStatsMap(asyncStats, methodTracer.getMetricName(), methodTracer.getDuration());
            }
        } else {
            rootFinished |= methodTracer == transaction.getRootMethodTracer();
            super.onTracerFinish(methodTracer);
        }
        long end = methodTracer.getStartTime() + methodTracer.getDuration();
        duration = Math.max(duration, end - transaction.getRootMethodTracer().getStartTime());
    }

    /**
     * True for the first call after the last tracer finished and for no later one, so that
     * tracers ending at once on two threads drip the transaction once.
     */
    @Override
    public synchronized boolean isComplete() {
        if (completed || !rootFinished || !pendingTracers.isEmpty()) {
            return false;
        }
        completed = true;
        return true;
    }

    /**
     * From the root tracer's start to the last finish.
     */
    @Override
    public synchronized long getDuration() {
        return duration;
    }

    public synchronized Map<String, Stats> computeAsyncStats() {
        return asyncStats;
    }
}
