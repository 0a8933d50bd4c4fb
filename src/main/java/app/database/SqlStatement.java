package app.database;

/**
 * encapsulates an SQL statement
 */
public final class SqlStatement {

    final String sql;
    final String[] args;
    private int cachedHash;

    public SqlStatement(String sql, String[] args) {
        this.sql = sql;
        this.args = args;
    }

    @Override
    public int hashCode() {
        // Zero marks a hash not yet computed.
        int hash = cachedHash;
        if (hash != 0) {
            return hash;
        }
        hash = 0;
        if (sql != null) {
            hash = sql.hashCode();
        }
        if (args != null) {
            try {
                for (String arg : args) {
                    hash = 23 * hash + arg.hashCode();
                }
            } catch (Exception ignored) {
            }
        }
        cachedHash = hash;
        return hash;
    }

    public String[] getArgs() {
        return args;
    }

    public String getSql() {
        return sql;
    }

    @Override
    public String toString() {
        // Fills each "?" of the SQL in turn with the next arg, e.g. " a = ? and b = ?" with
        // {"1","2"} gives " a = 1 and b = 2"; args must not be null. A "?", "$" or "\" inside an
        // arg is copied as it is.
        StringBuilder result = new StringBuilder();
        int from = 0;
        for (String arg : args) {
            int mark = sql.indexOf('?', from);
            if (mark < 0) {
                break;
            }
            result.append(sql, from, mark).append(arg);
            from = mark + 1;
        }
        return result.append(sql.substring(from)).toString();
    }
}
