package java.com.chronon.apm.txn;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;

/**
 * A transaction's stats with its error count, written as [count, min, max, total, errors].
 */
public class ErrorCountedStats extends Stats {
    private int errorCount;

    void addError() {
        errorCount++;
    }

    @Override
    ImmutableList<? extends Number> debugJsonList() {
        return ImmutableList.<Number>builder().addAll(super.debugJsonList()).add(errorCount).build();
    }

    @Override
    ImmutableList<? extends Number> jsonList() {
        return ImmutableList.<Number>builder().addAll(super.jsonList()).add(errorCount).build();
    }
}
