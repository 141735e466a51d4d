/*
 * Accumulates the count, minimum, maximum and summed durations for one metric. It takes one sample
 * at a time through add, or folds in another accumulator through merge. It writes itself as a
 * four-element JSON array of count, min, max and total. When the debug flag is set, the durations
 * are treated as nanoseconds and written in milliseconds.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

public class Stats implements JSONStreamAware {
    private int count;
    private long minTime;
    private long maxTime;
    private long totalTime;

    void add(long totalDuration) {
        count++;

        maxTime = Math.max(maxTime, totalDuration);
        // A minTime of zero means no sample has been added yet, so the first sample is taken as it
        // is. A real zero duration also reads as empty: add(0) then add(5) gives a minimum of 5.
        minTime = minTime == 0 ? totalDuration : Math.min(totalDuration, minTime);
        totalTime += totalDuration;
    }

    void merge(Stats stats) {
        count += stats.count;
        totalTime += stats.totalTime;
        maxTime = Math.max(maxTime, stats.maxTime);
        // A zero minimum on either side means that side has no samples, so an empty accumulator
        // never pulls the merged minimum down to zero.
        if (minTime == 0) {
            minTime = stats.minTime;
        } else if (stats.minTime > 0) {
            minTime = Math.min(minTime, stats.minTime);
        }
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // The flag is read on every write, so changing it affects the next serialization.
        if (AgentConfig.INSTANCE.isDebug_statsInMillis()) {
            JSONArray.writeJSONString(debugJsonList(), out);
        } else {
            JSONArray.writeJSONString(jsonList(), out);
        }
    }

    ImmutableList<? extends Number> debugJsonList() {
        return ImmutableList.of(count, //
                TimeUnit.NANOSECONDS.toMillis(minTime), //
                TimeUnit.NANOSECONDS.toMillis(maxTime), //
                TimeUnit.NANOSECONDS.toMillis(totalTime));
    }

    ImmutableList<? extends Number> jsonList() {
        return ImmutableList.of(count, //
                minTime, //
                maxTime, //
                totalTime);
    }

    @Override
    public String toString() {
        return "Stats{" +
                "count=" + count +
                ", minTime=" + minTime +
                ", maxTime=" + maxTime +
                ", totalTime=" + totalTime +
                '}';
    }
}
