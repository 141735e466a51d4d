/*
 * Keeps each statement's name in a HashMap keyed by the exact SQL text, so texts that differ only
 * in spacing or case are parsed separately.
 */
package java.com.chronon.apm.db.sql;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses each distinct statement once with the manager it wraps.
 */
public class CachedSQLParsingManager implements ISQLParsingManager {

    private final ISQLParsingManager parsingManager;
    private final Map<String, String> parsed = new HashMap<String, String>();

    public CachedSQLParsingManager(ISQLParsingManager parsingManager) {
        this.parsingManager = parsingManager;
    }

    @Override
    public String parse(String sql) {
        String name = parsed.get(sql);
        // A null name counts as not cached, so the wrapped manager is asked again.
        if (name == null) {
            name = parsingManager.parse(sql);
            parsed.put(sql, name);
        }
        return name;
    }
}
