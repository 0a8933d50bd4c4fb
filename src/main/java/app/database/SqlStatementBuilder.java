/*
 * Builds insert, update, delete and create statements by forwarding each word to an inner
 * SqlBuilder as a space-separated token, with values bound as parameters. For example
 * insert().or().replace().intoTable("t").columnList(cols).valuesParams(vals) gives " insert or
 * replace into t ( a , b ) values ( ? , ? )" with the values as args. getSqlBuilder exposes the
 * same builder, so query parts added there land in this statement.
 */
package app.database;

public final class SqlStatementBuilder {
    SqlBuilder builder;

    public SqlStatementBuilder() {
        this.builder = new SqlBuilder();
    }

    /**
     * Walks values, so columns needs at least as many entries: ({"a", "b"}, {"1", "2"}) gives "
     * set a = ? , b = ?" with args {"1", "2"}.
     */
    public SqlStatementBuilder setValues(String[] columns, String[] values) {
        append("set");
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            append(columns[i]).append("=");
            param(value);
            if (i < values.length - 1) {
                append(",");
            }
        }
        return this;
    }

    /**
     * {"x", "y"} gives " values ( ? , ? )"; an empty array gives " values ( )".
     */
    public SqlStatementBuilder valuesParams(String[] values) {
        values().append("(");
        for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
            String value = values[valueIndex];
            param(value);
            if (valueIndex < values.length - 1) {
                append(",");
            }
        }
        return append(")");
    }

    /**
     * {"a", "b"} gives " ( a , b )", with names written into the text rather than bound.
     */
    public SqlStatementBuilder columnList(String[] columns) {
        append("(");
        for (int i = 0; i < columns.length; i++) {
            String value = columns[i];
            append(value);
            if (i < columns.length - 1) {
                append(",");
            }
        }
        return append(")");
    }

    public SqlStatementBuilder create() {
        return append("create");
    }

    public SqlStatementBuilder delete() {
        return append("delete");
    }

    public SqlStatementBuilder exists() {
        return append("exists");
    }

    public SqlStatementBuilder from() {
        return append("from");
    }

    public SqlStatementBuilder fromTable(String table) {
        return from().append(table);
    }

    public SqlStatementBuilder ifClause() {
        return append("if");
    }

    public SqlStatementBuilder ignore() {
        return append("ignore");
    }

    public SqlStatementBuilder insert() {
        return append("insert");
    }

    public SqlStatementBuilder into() {
        return append("into");
    }

    public SqlStatementBuilder intoTable(String table) {
        return into().append(table);
    }

    public SqlStatementBuilder not() {
        return append("not");
    }

    public SqlStatementBuilder or() {
        return append("or");
    }

    public SqlStatementBuilder replace() {
        return append("replace");
    }

    public SqlStatementBuilder table() {
        return append("table");
    }

    public SqlStatementBuilder update() {
        return append("update");
    }

    public SqlStatementBuilder updateTable(String table) {
        return update().append(table);
    }

    public SqlStatementBuilder values() {
        return append("values");
    }

    @Override
    public String toString() {
        return builder.toString();
    }

    public SqlStatementBuilder param(String param) {
        builder.param(param);
        return this;
    }

    public SqlBuilder getSqlBuilder() {
        return builder;
    }

    /**
     * The value goes into the SQL text inside double quotes rather than being bound as a
     * parameter.
     */
    public SqlStatementBuilder quotedValue(String value) {
        return append("\"" + value + "\"");
    }

    public SqlStatementBuilder append(String text) {
        builder.appendToken(text);
        return this;
    }

    public SqlStatement build() {
        return builder.build();
    }
}
