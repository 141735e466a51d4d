/*
 * Turns a finished transaction's throwable into its class name, message and custom parameters,
 * filed under the transaction's name. It writes them as a JSON object whose keys keep a fixed
 * order.
 */
package java.com.chronon.apm.errors;

import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.txn.TransactionRoot;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * The exception that ended a transaction, counted per transaction name and exception class.
 */
public class ExceptionData implements JSONStreamAware {

    /**
     * The transaction's name, or its id once TxnStatsCollection.createIdMap has mapped it.
     */
    public String txName;
    public final String exceptionCls;
    /**
     * Zero when created; nothing in this class raises it.
     */
    public int count;
    private final String message;
    private final Map<String, String> customParams;

    private ExceptionData(String txName, Throwable throwable, Map<String, String> customParams) {
        this.txName = txName;
        // Takes the runtime class, so a subclass is recorded under its own name rather than its
        // parent's.
        this.exceptionCls = throwable.getClass().getName();
        this.message = throwable.getMessage();
        this.customParams = customParams;
    }

    /**
     * Null when the transaction holds no throwable.
     */
    @CheckForNull
    public static ExceptionData create(TransactionRoot root) {
        Throwable throwable = root.getThrowable();
        if (throwable == null) {
            return null;
        }
        return new ExceptionData(root.getName(), throwable, root.getCustomExceptionMap());
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // A LinkedHashMap keeps insertion order, so txName is always written first and
        // customParams last; a null message or customParams is written as JSON null.
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("txName", txName);
        json.put("exceptionCls", exceptionCls);
        json.put("message", message);
        json.put("count", count);
        json.put("customParams", customParams);
        JSONValue.writeJSONString(json, out);
    }
}
