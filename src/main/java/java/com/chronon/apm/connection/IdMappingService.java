package java.com.chronon.apm.connection;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ids that the collector gives to metric names, per app.
 */
public class IdMappingService {

    private final Map<List<Object>, Long> ids = new ConcurrentHashMap<List<Object>, Long>();

    /**
     * The id of a transaction name, or null for a name it doesn't know.
     */
    public Long getId(String appName, String name) {
        return ids.get(Arrays.<Object>asList(appName, name));
    }

    public void putId(String appName, String name, long id) {
        ids.put(Arrays.<Object>asList(appName, name), id);
    }

    /**
     * The id of a metric under its parent transaction, or null for a name it doesn't know.
     */
    public Long getParentedId(String appName, String name, String parent, boolean isAsync) {
        return ids.get(Arrays.<Object>asList(appName, name, parent, isAsync));
    }

    public void putParentedId(String appName, String name, String parent, boolean isAsync, long id) {
        ids.put(Arrays.<Object>asList(appName, name, parent, isAsync), id);
    }
}
