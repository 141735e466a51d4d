/*
 * Holds one app's share of a drip, filled through the setters and written as appName, txnStats,
 * exceptions and traces, in that order.
 */
package java.com.chronon.apm.poll;

import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.txn.TxnStatsCollection;
import java.com.chronon.apm.txn.TxnTrace;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One app's part of a drip: its transaction stats, their exceptions and its traces.
 */
public class AppMetrics implements JSONStreamAware {

    private final String appName;
    private TxnStatsCollection txnStats;
    private List<TxnTrace> traces;

    public AppMetrics(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public TxnStatsCollection getTxnStats() {
        return txnStats;
    }

    public void setTxnStats(TxnStatsCollection txnStats) {
        this.txnStats = txnStats;
    }

    public void setTraces(List<TxnTrace> traces) {
        this.traces = traces;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("appName", appName);
        json.put("txnStats", txnStats);
        // The exceptions are read from the stats object, so setTxnStats must be called before
        // writing; an unset txnStats throws NullPointerException here.
        json.put("exceptions", txnStats.getExceptionList());
        // Traces that were never set are written as JSON null.
        json.put("traces", traces);
        JSONValue.writeJSONString(json, out);
    }
}
