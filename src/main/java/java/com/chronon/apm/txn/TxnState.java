package java.com.chronon.apm.txn;

/**
 * The default state: every tracer but the root adds its duration to the transaction's metric
 * stats, and the transaction is complete when its root ends.
 */
public class TxnState implements ITxnState {

    final Transaction transaction;

    public TxnState(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public void onTracerFinish(MethodTracer methodTracer) {
        if (methodTracer != transaction.getRootMethodTracer()) {
            transaction.addMetricStat(methodTracer.getMetricName(), methodTracer.getDuration());
        }
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public long getDuration() {
        return transaction.totalDuration;
    }
}
