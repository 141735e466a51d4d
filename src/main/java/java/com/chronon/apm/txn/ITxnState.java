package java.com.chronon.apm.txn;

/**
 * Decides what a finished tracer adds to its transaction, when the transaction is complete and
 * how long it took.
 */
public interface ITxnState {

    void onTracerFinish(MethodTracer methodTracer);

    boolean isComplete();

    /**
     * The transaction's total duration in nanoseconds.
     */
    long getDuration();
}
