package java.com.chronon.apm.txn;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * One timed call inside a transaction, in nanoseconds. Its parent is the transaction's current
 * tracer when it is created.
 */
public class MethodTracer {

    @Nullable
    private final String metricName;
    @CheckForNull
    private final MethodTracer parent;
    private final long startTime = System.nanoTime();
    private volatile long endTime;
    @CheckForNull
    private volatile StackTraceElement[] stackTrace;

    public MethodTracer(Transaction transaction, @Nullable String metricName) {
        this.metricName = metricName;
        this.parent = transaction.getCurrentMethodTracer();
    }

    /**
     * Keeps the thread's stack trace when the call took at least Transaction.StackTraceThreshold;
     * a threshold of 0 keeps none.
     */
    public void finish(@Nullable Object returnValue) {
        endTime = System.nanoTime();
        long threshold = Transaction.StackTraceThreshold;
        if (threshold > 0 && getDuration() >= threshold) {
            stackTrace = Thread.currentThread().getStackTrace();
        }
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    @Nullable
    public String getMetricName() {
        return metricName;
    }

    @CheckForNull
    public MethodTracer getParent() {
        return parent;
    }

    @CheckForNull
    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }
}
