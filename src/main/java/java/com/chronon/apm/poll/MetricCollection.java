package java.com.chronon.apm.poll;

import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * What one drip hands over: the metrics of each app, written as a JSON array.
 */
public class MetricCollection implements JSONStreamAware {

    public final List<AppMetrics> appMetrics = new ArrayList<AppMetrics>();

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONArray.writeJSONString(appMetrics, out);
    }
}
