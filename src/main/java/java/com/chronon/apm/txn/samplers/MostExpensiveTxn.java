package java.com.chronon.apm.txn.samplers;

import java.com.chronon.apm.txn.TransactionRoot;
import java.com.chronon.apm.txn.TxnTrace;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the slowest transaction since the last drip.
 */
public class MostExpensiveTxn {

    private TransactionRoot slowest;

    public void processTxn(TransactionRoot transaction) {
        if (slowest == null || transaction.getTotalDuration() > slowest.getTotalDuration()) {
            slowest = transaction;
        }
    }

    /**
     * The slowest transaction's trace, or an empty list when none came; then starts over.
     */
    public List<TxnTrace> drip() {
        if (slowest == null) {
            return Collections.<TxnTrace>emptyList();
        }
        TxnTrace trace = new TxnTrace(slowest);
        slowest = null;
        return Collections.singletonList(trace);
    }
}
