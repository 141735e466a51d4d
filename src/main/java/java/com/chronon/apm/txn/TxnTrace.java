/*
 * Builds a finished transaction's JSON once, in the constructor, into an ordered map that
 * writeJSONString only writes out. Each tracer's start is stored as an offset from the root
 * tracer's start.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The trace of one finished transaction: its tracers with their start offsets from the root
 * tracer and durations in nanoseconds, and the stack traces they kept.
 */
public class TxnTrace implements JSONStreamAware {

    private final Map<String, Object> json = new LinkedHashMap<String, Object>();

    public TxnTrace(TransactionRoot transaction) {
        long rootStart = transaction.getRootMethodTracer().getStartTime();
        List<Map<String, Object>> tracers = new ArrayList<Map<String, Object>>();
        // Tracers keep the order that getMethodTracers returns them in.
        for (MethodTracer tracer : transaction.getMethodTracers()) {
            Map<String, Object> tracerJson = new LinkedHashMap<String, Object>();
            tracerJson.put("metric", tracer.getMetricName());
            // With the root starting at 1,000,000 ns and a tracer at 1,250,000 ns, the offset is
            // 250000; the root itself gets 0.
            tracerJson.put("start", tracer.getStartTime() - rootStart);
            tracerJson.put("duration", tracer.getDuration());
            StackTraceElement[] stackTrace = tracer.getStackTrace();
            // Only tracers whose finish kept a stack trace get a stackTrace key, and each frame is
            // stored as its toString text.
            if (stackTrace != null) {
                List<String> frames = new ArrayList<String>(stackTrace.length);
                for (StackTraceElement frame : stackTrace) {
                    frames.add(frame.toString());
                }
                tracerJson.put("stackTrace", frames);
            }
            tracers.add(tracerJson);
        }
        json.put("name", transaction.getName());
        json.put("startTimeInMs", transaction.startTimeInMs);
        json.put("duration", transaction.getTotalDuration());
        json.put("tracers", tracers);
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONValue.writeJSONString(json, out);
    }
}
