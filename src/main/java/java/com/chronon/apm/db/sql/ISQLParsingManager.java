package java.com.chronon.apm.db.sql;

/**
 * Turns an SQL statement into the name its metric is recorded under.
 */
public interface ISQLParsingManager {

    String parse(String sql);
}
