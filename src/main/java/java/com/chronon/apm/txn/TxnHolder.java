package java.com.chronon.apm.txn;

/**
 * The current thread's transaction.
 */
public class TxnHolder {

    private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<Transaction>();

    public static Transaction getExistingTransaction() {
        return CURRENT.get();
    }

    public static void setTxn(Transaction txn) {
        CURRENT.set(txn);
    }

    /**
     * Gives the thread back oldTxn, but only where its slot still holds txn.
     */
    public static void clearTransaction(Transaction txn, Transaction oldTxn) {
        if (CURRENT.get() == txn) {
            CURRENT.set(oldTxn);
        }
    }
}
