package java.com.chronon.apm.txn;

import java.com.chronon.apm.errors.ExceptionData;

/**
 * What a finished transaction hands to the stats besides its tracers.
 */
public interface ITxnStatsProvider {

    ExceptionData getExceptionData();
}
