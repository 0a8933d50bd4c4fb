/*
 * Builds SQL text and its bind arguments together through chained calls, ending in build(), which
 * yields an SqlStatement. Each keyword or token is appended with a leading space, and each param
 * call writes a "?" and adds the value to args in the same order, so placeholder positions and
 * args stay aligned. For example selectColumn("a").fromTable("t").whereClause().whereEquals("b",
 * "x") gives " select a from t where b = ?" with args {"x"}. Table-prefixed columns go through
 * CursorHelper.qualifyColumn.
 */
package app.database;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * provides methods to create (prepared) statements and queries
 */
public final class SqlBuilder {

    /**
     * Bind values in the order their placeholders appear in sql.
     */
    private ArrayList<String> args;
    private StringWriter sql;

    public SqlBuilder() {
        sql = new StringWriter();
        args = new ArrayList<>();
    }

    public SqlBuilder(String sql) {
        this();
        // The initial text is taken as is, without the leading space other tokens get.
        appendRaw(sql);
    }

    /**
     * {"a", "b"} gives " a , b"; an empty array appends nothing.
     */
    private SqlBuilder appendList(String[] items) {
        for (int index = 0; index < items.length; index++) {
            String item = items[index];
            appendToken(item);
            if (index < items.length - 1) {
                appendToken(",");
            }
        }
        return this;
    }

    /**
     * add the content of <code>other</code> to <code>this</code> statement
     *
     * @param other the statement that should be added
     * @return this
     */
    public SqlBuilder appendStatement(SqlStatement other) {
        // The other statement's args are appended after this builder's, which matches the
        // placeholders only when its text comes after all earlier ones.
        sql.append(" ").append(other.getSql());
        Collections.addAll(args, other.getArgs());
        return this;
    }

    public SqlBuilder append2(String text) {
        return appendToken(text);
    }

    /**
     * The only append without a separating space; used to glue parts such as "count(" and the
     * bitwise "&".
     */
    public SqlBuilder appendRaw(String text) {
        sql.append(text);
        return this;
    }

    public SqlBuilder appendToken(String text) {
        return appendRaw(" ").appendRaw(text);
    }

    public SqlBuilder alias(String replacementName, String alias) {
        // ("x", "y") gives " x as y".
        return appendToken(replacementName).asKeyword().appendToken(alias);
    }

    public SqlBuilder and() {
        return appendToken("and");
    }

    /**
     * @return this
     */
    public SqlBuilder asKeyword() {
        return appendToken("as");
    }


    public SqlBuilder asName(String name) {
        asKeyword().appendToken(name);
        return this;
    }

    public SqlBuilder column(String table, String column) {
        return appendToken(CursorHelper.qualifyColumn(table, column));
    }

    public SqlBuilder count() {
        // Gives " count(*) as count", the column name CursorHelper.countRowsCached reads.
        return countOf("*").asName("count");
    }

    public SqlBuilder countOf(String column) {
        return appendToken("count").appendRaw("(").appendRaw(column).appendRaw(")");
    }

    public SqlBuilder distinct() {
        return appendToken("distinct");
    }

    public SqlBuilder from() {
        return appendToken("from");
    }

    public SqlBuilder fromTable(String table) {
        return from().appendToken(table);
    }

    /**
     * {"a", "b"} gives " from a , b".
     */
    public SqlBuilder fromTables(String[] tables) {
        from();
        for (int i = 0; i < tables.length; i++) {
            String table = tables[i];
            appendToken(table);
            if (i < tables.length - 1) {
                appendToken(",");
            }
        }
        return this;
    }

    public SqlBuilder groupByColumn(String column) {
        return groupBy().appendToken(column);
    }

    public SqlBuilder groupBy() {
        return appendToken("group by");
    }

    public SqlBuilder inOperator() {
        return appendToken("in");
    }

    public SqlBuilder innerJoin() {
        return appendToken("inner join");
    }

    /**
     * ("t1", "c1", "t2", "c2") gives " inner join t1 on t1.c1 = t2.c2".
     */
    public SqlBuilder innerJoinOn(String table1, String column1, String table2, String column2) {
        return innerJoin().
            appendToken(table1).appendToken("on").
            column(table1, column1).appendToken("=").column(table2, column2);
    }

    public SqlBuilder limit() {
        return appendToken("limit");
    }

    public SqlBuilder limitTo(Integer size) {
        // The size is bound as a parameter, so limitTo(10) adds " limit ?" and the arg "10"; a
        // null size throws.
        return limit().param(size.toString());
    }

    public SqlBuilder not() {
        return appendToken("not");
    }

    public SqlBuilder or() {
        return appendToken("or");
    }

    public SqlBuilder orderByRaw(String orderByColum) {
        return orderBy().appendToken(orderByColum);
    }

    public SqlBuilder orderBy() {
        return appendToken("order by");
    }

    public SqlBuilder orderByColumn(String table, String column) {
        return orderByColumns(table, new String[]{column});
    }

    /**
     * ("t", {"a", "b"}) gives " order by t.a , t.b".
     */
    public SqlBuilder orderByColumns(String table, String[] columns) {
        orderBy();
        for (int i = 0; i < columns.length; i++) {
            String orderByColumn = columns[i];
            appendToken(CursorHelper.qualifyColumn(table, orderByColumn));
            if (i < columns.length - 1) {
                appendToken(",");
            }
        }
        return this;
    }

    public SqlBuilder param(String param) {
        appendToken("?");
        args.add(param);
        return this;
    }

    /**
     * ["1", "2"] gives " ? , ?" with both values added to args; an empty list appends nothing, so
     * whereIn then yields " c in ( )".
     */
    public SqlBuilder params(List<String> params) {
        for (Iterator<String> iterator = params.iterator(); iterator.hasNext(); ) {
            String param = iterator.next();
            param(param);
            if (iterator.hasNext()) {
                appendToken(",");
            }
        }
        return this;
    }

    public SqlStatement build() {
        // The args are copied into a new array, so later calls on this builder do not change a
        // statement already built.
        String[] array = new String[args.size()];
        args.toArray(array); // fill the array
        return new SqlStatement(toString(), array);
    }

    public SqlBuilder select() {
        return appendToken("select");
    }

    public SqlBuilder selectColumn(String col) {
        return select().appendToken(col);
    }


    public SqlBuilder selectColumns(String[] columns) {
        return select().appendList(columns);
    }

    public SqlBuilder selectDistinctColumn(String col) {
        return select().distinct().appendToken(col);
    }

    public SqlBuilder selectDistinctColumns(String[] columns) {
        return select().distinct().appendList(columns);
    }

    public SqlBuilder union() {
        return appendToken("union");
    }

    /**
     * The mask is written into the SQL text, not bound: ("t", "f", 4) gives " ( t.f&4 ) = 0",
     * which holds when no bit of the mask is set.
     */
    public SqlBuilder whereBitClear(String table, String bitColumn, Integer mask) {
        // (table.column & mask) = 0
        return appendToken("(").
            appendToken(CursorHelper.qualifyColumn(table, bitColumn)).appendRaw("&").appendRaw(mask.toString()).
            appendToken(") = 0");
    }

    /**
     * ("f", 4) gives " f&4" with no comparison added; the mask is inlined, not bound.
     */
    public SqlBuilder whereBitMask(String columnName, Integer mask) {
        // column_name & mask
        return appendToken(columnName).appendRaw("&").appendRaw(mask.toString());
    }

    public SqlBuilder whereColumnBitMask(String table, String bitColumn, Integer mask) {
        // table.column & mask
        return appendToken(CursorHelper.qualifyColumn(table, bitColumn)).appendRaw("&").appendRaw(mask.toString());
    }

    public SqlBuilder whereClause() {
        return appendToken("where");
    }

    public SqlBuilder whereColumnEquals(String table, String column, String value) {
        // ("t", "c", "v") gives " t.c = ?" with "v" added to args.
        return appendToken(CursorHelper.qualifyColumn(table, column)).appendToken("=").param(value);
    }

    public SqlBuilder whereEquals(String column, String value) {
        return appendToken(column).appendToken("=").param(value);
    }

    public SqlBuilder whereColumnsEqual(String table1, String column1, String table2, String column2) {
        return appendToken(CursorHelper.qualifyColumn(table1, column1)).appendToken("=")
            .appendToken(CursorHelper.qualifyColumn(table2, column2));
    }

    public SqlBuilder whereColumnIn(String table, String column, List<String> params) {
        return appendToken(CursorHelper.qualifyColumn(table, column))
            .inOperator()
            .appendToken("(")
            .params(params)
            .appendToken(")");
    }

    public SqlBuilder whereIn(String column, List<String> params) {
        return appendToken(column)
            .inOperator()
            .appendToken("(")
            .params(params)
            .appendToken(")");
    }

    /**
     * Unlike whereIsNull, the compared value is bound as a parameter after "is".
     */
    public SqlBuilder whereIs(String table, String column, String value) {
        return appendToken(CursorHelper.qualifyColumn(table, column)).appendToken("is").param(value);
    }

    public SqlBuilder whereIsNull(String table, String column) {
        return appendToken(CursorHelper.qualifyColumn(table, column)).appendToken("is").appendToken("null");
    }

    public SqlBuilder whereLike(String table, String column, String pattern) {
        return appendToken(CursorHelper.qualifyColumn(table, column)).appendToken("like").param(pattern);
    }

    @Override
    public String toString() {
        return sql.toString();
    }

    public SqlBuilder whereIsNotNull(String table, String column) {
        return appendToken(CursorHelper.qualifyColumn(table, column)).
            appendToken("is").appendToken("not").appendToken("null");
    }

    public SqlBuilder whereNotEquals(String table, String column, String value) {
        return appendToken(CursorHelper.qualifyColumn(table, column)).appendToken("!=").param(value);
    }
}
