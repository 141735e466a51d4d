/*
 * Forwards each finished root transaction to one MostExpensiveTxn sampler and returns the traces
 * that sampler collected when drip is called.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.txn.samplers.MostExpensiveTxn;
import java.util.List;

public class TracingService {

    private final MostExpensiveTxn expensiveTxnProcessor = new MostExpensiveTxn();

    public void processTxn(TransactionRoot transaction) {
        expensiveTxnProcessor.processTxn(transaction);
    }

    public List<TxnTrace> drip() {
        return expensiveTxnProcessor.drip();
    }
}
