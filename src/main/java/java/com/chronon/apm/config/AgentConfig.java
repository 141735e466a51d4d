/*
 * Reads five settings from a Properties object once, in the constructor, and keeps them in final
 * fields, so later changes to the properties are not seen; INSTANCE copies the system properties
 * when the class is initialised. The ignored-exception list is split on commas, trimmed and
 * stripped of empty entries, so " x.Other, a.B ," gives {x.Other, a.B} and an unset property gives
 * an empty set.
 */
package java.com.chronon.apm.config;

import java.com.chronon.apm.libs.com.google.common.base.Splitter;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.util.Properties;
import java.util.Set;

/**
 * The agent's settings, read from properties named "chronon." + the getter's name, such as
 * chronon.appName.
 */
public class AgentConfig {

    /**
     * Read once from the Java system properties.
     */
    public static final AgentConfig INSTANCE = new AgentConfig(System.getProperties());

    private final String appName;
    private final boolean enableAppAutoName;
    private final Set<String> ignoredExceptions;
    private final boolean debug_statsInMillis;
    private final boolean debug_instantPrintTxnStats;

    public AgentConfig(Properties properties) {
        // Null when the property is unset.
        appName = properties.getProperty("chronon.appName");
        // Boolean.parseBoolean is true only for "true" in any case, so a missing or misspelt value
        // gives false, and the same holds for the two debug flags.
        enableAppAutoName = Boolean.parseBoolean(properties.getProperty("chronon.enableAppAutoName"));
        // Exception class names, comma-separated.
        ignoredExceptions = ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings()
                .split(properties.getProperty("chronon.ignoredExceptions", "")));
        debug_statsInMillis = Boolean.parseBoolean(properties.getProperty("chronon.debug_statsInMillis"));
        debug_instantPrintTxnStats = Boolean.parseBoolean(properties.getProperty("chronon.debug_instantPrintTxnStats"));
    }

    public String getAppName() {
        return appName;
    }

    public boolean isEnableAppAutoName() {
        return enableAppAutoName;
    }

    public Set<String> getIgnoredExceptions() {
        return ignoredExceptions;
    }

    public boolean isDebug_statsInMillis() {
        return debug_statsInMillis;
    }

    public boolean isDebug_instantPrintTxnStats() {
        return debug_instantPrintTxnStats;
    }
}
