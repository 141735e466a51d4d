/*
 * Top-level transaction that is its own root. It holds the application name, a response-error
 * flag, the exception to report and a SQL parsing manager created on first use. A custom throwable
 * stops later automatic throwables from replacing it. When the transaction is sent, the throwable
 * is turned into ExceptionData and the transaction is queued on the shared stats processing
 * service.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.CachedSQLParsingManager;
import java.com.chronon.apm.db.sql.ISQLParsingManager;
import java.com.chronon.apm.db.sql.parse.SQLParsingManager;
import java.com.chronon.apm.errors.ExceptionData;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.util.Map;

import javax.annotation.Nullable;

public class TransactionRoot extends Transaction implements ITxnStatsProvider {

    @Nullable
    private String appName;

    private volatile boolean hasResponseError;

    private ExceptionData exceptionData;
    private volatile Map<String, String> customExceptionMap;
    private volatile Throwable throwable;
    private volatile boolean customErrorSet;

    private ISQLParsingManager sqlParsingManager;
    /**
     * Wall-clock start time in milliseconds, taken when the object is constructed.
     */
    public final long startTimeInMs = System.currentTimeMillis();

    @Override
    public ExceptionData getExceptionData() {
        return exceptionData;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        // Once setCustomThrowable has run, exceptions from traced methods no longer replace the
        // stored throwable.
        if (!customErrorSet) {
            this.throwable = throwable;
        }
    }

    public void setCustomThrowable(Throwable throwable, Map<String, String> customParams) {
        customErrorSet = true;
        this.throwable = throwable;
        // The custom parameters are stored as an immutable copy, and null stays null.
        customExceptionMap = customParams == null ? null : ImmutableMap.copyOf(customParams);
    }

    public Map<String, String> getCustomExceptionMap() {
        return customExceptionMap;
    }

    @Override
    public ISQLParsingManager getSqlParsingManager() {
        // Created on the first request and reused for later calls on this transaction.
        if (sqlParsingManager == null) {
            sqlParsingManager = new CachedSQLParsingManager(SQLParsingManager.INSTANCE);
        }
        return sqlParsingManager;
    }

    @Override
    @Nullable
    public String getAppName() {
        return appName;
    }

    @Override
    public boolean setAppName(String appName) {
        // Trims, strips one leading slash and rejects empty results. " /shop " becomes "shop",
        // while "/" or "  " returns false and keeps the previous name.
        if (Strings.isNullOrEmpty(appName)) return false;
        appName = appName.trim();
        if (appName.startsWith("/")) {
            if (appName.length() == 1) return false;
            appName = appName.substring(1);
        }
        if (appName.isEmpty()) return false;

        this.appName = appName;
        return true;
    }

    public boolean hasResponseError() {
        return hasResponseError;
    }

    public void setResponseError() {
        this.hasResponseError = true;
    }

    @Override
    public TransactionRoot getRoot() {
        return this;
    }

    @Override
    void sendForDripping() {
        // ExceptionData is built before the throwable reference is dropped; the transaction is
        // then put on the background processor's queue.
        exceptionData = ExceptionData.create(this);
        throwable = null;
        TxnStatsProcessService.INSTANCE.addTxn(this);
    }

}
