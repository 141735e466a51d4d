/*
 * Aggregates finished root transactions for one application into JSON-ready statistics. These are
 * per-transaction timing and error counts, child-metric stats grouped under their parent
 * transaction, async-metric stats grouped the same way, and a capped list of distinct exceptions.
 * processTxn fills the name-keyed maps. createIdMap later moves every entry whose name the mapping
 * service resolves into id-keyed maps, and writeJSONString emits both forms together.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.connection.IdMappingService;
import java.com.chronon.apm.errors.ExceptionData;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.com.google.common.collect.Maps;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TxnStatsCollection implements JSONStreamAware {

    /**
     * When a transaction has more than this many child metrics, all of its "Custom/" metrics are
     * merged into one entry.
     */
    private static final int MAX_CHILD_SEGMENTS = 15;

    private final Map<String, ErrorCountedStats> statsMap = Maps.newHashMap();

    /**
     * {
     * parent1: {childName -> stats},
     * parent2: {childName -> stats}
     * }
     */
    private final Map<String, Map<String, Stats>> scopedStatsNamedMap = Maps.newHashMap();
    /**
     * Filled only by createIdMap, keyed by id strings from the mapping service for entries moved
     * out of scopedStatsNamedMap.
     */
    private final Map<String, Stats> scopedStatsIdMap = Maps.newHashMap();

    private final Map<String, Map<String, Stats>> asyncStatsNamedMap = Maps.newHashMap();
    private final Map<String, Stats> asyncStatsIdMap = Maps.newHashMap();


    private static final int EXCEPTION_LIST_MAX = 20;
    /**
     * Keeps distinct exceptions in first-seen order, up to twenty. exceptionMap indexes the same
     * objects by transaction name joined to the exception class.
     */
    private final List<ExceptionData> exceptionList = new ArrayList<ExceptionData>(EXCEPTION_LIST_MAX);
    private final HashMap<String, ExceptionData> exceptionMap = new HashMap<String, ExceptionData>();

    private final Set<String> excludedExceptions;

    private final String appName;
    private final boolean dbg_instantPrintTxns;

    public TxnStatsCollection(String appName, Set<String> excludedExceptions, AgentConfig agentConfig) {
        this.appName = appName;
        this.excludedExceptions = excludedExceptions;
        this.dbg_instantPrintTxns = agentConfig.isDebug_instantPrintTxnStats();
    }

    private boolean validException(ExceptionData exceptionData) {
        return exceptionData != null && !excludedExceptions.contains(exceptionData.exceptionCls);
    }

    /**
     * A key already seen only has its count raised. A new key is stored only while fewer than
     * twenty are held; after that, new kinds are dropped uncounted, while repeats of stored kinds
     * still count.
     */
    private void addException(ExceptionData exceptionData) {
        String id = exceptionData.txName + exceptionData.exceptionCls;
        ExceptionData data = exceptionMap.get(id);
        if (data == null && exceptionList.size() < EXCEPTION_LIST_MAX) {
            exceptionMap.put(id, exceptionData);
            exceptionList.add(exceptionData);
            data = exceptionData;
        }
        if (data != null) {
            data.count++;
        }
    }

    /**
     * Transactions with a null name are skipped entirely. The transaction's stats entry is created
     * on first sight of its name, then errors and duration are recorded on it.
     */
    void processTxn(TransactionRoot transaction) {
        String txnName = transaction.getName();
        long totalDuration = transaction.getTotalDuration();
        if (txnName != null) {
            ErrorCountedStats txnStats = statsMap.get(txnName);
            if (txnStats == null) {
                txnStats = new ErrorCountedStats();
                statsMap.put(txnName, txnStats);
            }

            handleError(transaction, txnStats);

            txnStats.add(totalDuration);

            Map<String, Stats> childStats = transaction.getMetricStats();
            if (!childStats.isEmpty()) {
                // Collapsing rewrites the transaction's own metricStats map in place before it is
                // merged here.
                collapseCustomSegments(childStats);
                addChildStats(scopedStatsNamedMap, txnName, childStats, false);
            }

            // Async stats are read only when the transaction's async state is an AsyncTxnState.
            if (transaction.getAsyncState() instanceof AsyncTxnState) {
                Map<String, Stats> asyncStats = ((AsyncTxnState) transaction.getAsyncState()).computeAsyncStats();
                if (asyncStats != null && !asyncStats.isEmpty()) {
                    addChildStats(asyncStatsNamedMap, txnName, asyncStats, true);
                }
            }

            // The debug flag was captured from configuration when this collection was built.
            if (dbg_instantPrintTxns) {
                dbgPrint();
            }
        }

    }

    private void handleError(TransactionRoot transaction, ErrorCountedStats txnStats) {
        ExceptionData exceptionData = transaction.getExceptionData();
        boolean validException = validException(exceptionData);
        // A response error counts as an error even without an exception. An exception of an
        // excluded class is neither counted as an error nor listed, unless a response error is
        // also set.
        boolean hasError = validException || transaction.hasResponseError();
        if (hasError) {
            txnStats.addError();
            if (validException) {
                addException(exceptionData);
            }
        }
    }

    /**
     * Creates the parent's child map on first use and merges each child into it, so repeated
     * transactions add up under the same keys. For async stats, "/db" and "db" both become
     * "Async/db".
     */
    private static void addChildStats(Map<String, Map<String, Stats>> parentedNamedMap, String txnName, Map<String, Stats> childStats, boolean isAsync) {
        Map<String, Stats> scopedStats = parentedNamedMap.get(txnName);
        if (scopedStats == null) {
            scopedStats = new HashMap<String, Stats>();
            parentedNamedMap.put(txnName, scopedStats);
        }

        for (Map.Entry<String, Stats> entry : childStats.entrySet()) {
            String scope = entry.getKey();
            if (isAsync) {
                if (scope.startsWith("/")) {
                    scope = "Async" + scope;
                } else {
                    scope = "Async/" + scope;
                }
            }

            Stats stats = scopedStats.get(scope);
            if (stats == null) {
                stats = new Stats();
                scopedStats.put(scope, stats);
            }
            stats.merge(entry.getValue());
        }
    }

    /**
     * Any exception while printing is discarded, so debug output cannot break processing.
     */
    private void dbgPrint() {
        try {
            StringWriter stringWriter = new StringWriter();
            writeJSONString(stringWriter);
            System.out.println(stringWriter.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Acts only above fifteen entries. Every key starting with "Custom/" is then removed and
     * merged into one "Custom/all" entry: 18 entries with 5 custom leave 14. Other keys are never
     * collapsed, so the map can still hold more than fifteen. Matching entries are gathered into a
     * list first, so the map is not changed while it is being iterated.
     */
    private static void collapseCustomSegments(Map<String, Stats> childStats) {
        if (childStats.size() > MAX_CHILD_SEGMENTS) {
            List<Map.Entry<String, Stats>> customEntries = new ArrayList<Map.Entry<String, Stats>>();
            for (Map.Entry<String, Stats> entry : childStats.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("Custom/")) {
                    customEntries.add(entry);
                }
            }

            if (!customEntries.isEmpty()) {
                Stats stats = new Stats();
                for (Map.Entry<String, Stats> entry : customEntries) {
                    childStats.remove(entry.getKey());
                    stats.merge(entry.getValue());
                }
                childStats.put("Custom/all", stats);
            }
        }
    }

    /**
     * Rewrites the top-level stats map to id keys in place and moves resolved scoped and async
     * entries into their id maps. It also replaces each listed exception's transaction name with
     * its id text. Names the mapping service does not know stay under their names.
     */
    public void createIdMap(IdMappingService mappingService) {
        replaceWithId(mappingService, statsMap);

        putIdIntoMap(mappingService, scopedStatsNamedMap, scopedStatsIdMap, false);
        putIdIntoMap(mappingService, asyncStatsNamedMap, asyncStatsIdMap, true);

        for (ExceptionData exceptionData : exceptionList) {
            Long txId = mappingService.getId(appName, exceptionData.txName);
            if (txId != null) {
                exceptionData.txName = txId.toString();
            }
        }
    }

    /**
     * Matches are collected during the scan and removed afterwards, so the nested maps are not
     * changed while being iterated. A parent whose children all received ids is dropped from the
     * named map.
     */
    private void putIdIntoMap(IdMappingService mappingService, Map<String, Map<String, Stats>> parentedNamedMap, Map<String, Stats> parentedIdMap, boolean isAsync) {
        List<String[]> matchedParentedKeys = new ArrayList<String[]>();
        for (Map.Entry<String, Map<String, Stats>> entry : parentedNamedMap.entrySet()) {
            String parent = entry.getKey();
            for (Map.Entry<String, Stats> nameToStats : entry.getValue().entrySet()) {
                String name = nameToStats.getKey();
                Long idForScoped = mappingService.getParentedId(appName, name, parent, isAsync);
                if (idForScoped != null) {
                    matchedParentedKeys.add(new String[]{name, parent});
                    parentedIdMap.put(idForScoped.toString(), nameToStats.getValue());
                }
            }
        }
        for (String[] matchedParentedKey : matchedParentedKeys) {
            String name = matchedParentedKey[0];
            String parent = matchedParentedKey[1];
            Map<String, Stats> nameToStatsMap = parentedNamedMap.get(parent);
            if (nameToStatsMap != null) {
                nameToStatsMap.remove(name);
                if (nameToStatsMap.isEmpty()) {
                    parentedNamedMap.remove(parent);
                }
            }
        }
    }

    public List<ExceptionData> getExceptionList() {
        return exceptionList;
    }

    /**
     * Uses the same two passes: resolved entries are copied to a side map, their name keys are
     * removed, and they are then put back under the id strings.
     */
    private <T> void replaceWithId(IdMappingService mappingService, Map<String, T> map) {
        Map<String, T> idMap = Maps.newHashMap();

        HashSet<String> matchedKeys = new HashSet<String>();
        for (Map.Entry<String, T> entry : map.entrySet()) {
            String key = entry.getKey();
            Long id = mappingService.getId(appName, key);
            if (id != null) {
                idMap.put(id.toString(), entry.getValue());
                matchedKeys.add(key);
            }
        }

        for (String key : matchedKeys) {
            map.remove(key);
        }

        for (Map.Entry<String, T> entry : idMap.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONValue.writeJSONString(ImmutableMap.of( //
                "noParent", statsMap, //
                "parent", ImmutableMap.of( //
                        "named", scopedStatsNamedMap, //
                        "id", scopedStatsIdMap), //
                "async", ImmutableMap.of( //
                        "named", asyncStatsNamedMap, //
                        "id", asyncStatsIdMap)), out);
    }

}
