/*
 * Names a statement with one case-insensitive regex of four alternatives, each an operation group
 * followed by a table group, so the groups pair up as 1-2, 3-4, 5-6 and 7-8.
 */
package java.com.chronon.apm.db.sql.parse;

import java.com.chronon.apm.db.sql.ISQLParsingManager;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names a statement "SQL/" + its operation in lower case + "/" + its table, e.g.
 * "SELECT * FROM users WHERE id = ?" gives "SQL/select/users"; one it can't read gives "SQL/other".
 */
public class SQLParsingManager implements ISQLParsingManager {

    public static final SQLParsingManager INSTANCE = new SQLParsingManager();

    /**
     * An optional opening backtick, double quote or bracket, then a name of word characters, dots
     * and dollar signs; any closing quote falls to the trailing .*.
     */
    private static final String TABLE = "[`\"\\[]?([\\w.$]+)";
    private static final Pattern STATEMENT = Pattern.compile("\\s*(?:(select)\\b.*?\\bfrom\\s+" + TABLE
            + "|(insert)\\s+into\\s+" + TABLE + "|(update)\\s+" + TABLE + "|(delete)\\s+(?:from\\s+)?" + TABLE + ").*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private SQLParsingManager() {
    }

    @Override
    public String parse(String sql) {
        if (!Strings.isNullOrEmpty(sql)) {
            Matcher matcher = STATEMENT.matcher(sql);
            if (matcher.matches()) {
                // Tries operation groups 1, 3, 5 and 7 (groupCount is 8) and takes the first one
                // that matched: for "delete from carts where id = ?", group 7 is "delete" and
                // group 8 is "carts".
                for (int group = 1; group < matcher.groupCount(); group += 2) {
                    if (matcher.group(group) != null) {
                        return "SQL/" + matcher.group(group).toLowerCase(Locale.ROOT) + "/" + matcher.group(group + 1);
                    }
                }
            }
        }
        return "SQL/other";
    }
}
