/*
 * Describes one column filter: a table, a column, a value and a match type. toSql gives only the
 * qualified column and the operator ("=" for NONE, "like" otherwise). getPattern gives the value
 * to compare, wrapped in wildcard text according to the match type. The condition round-trips
 * through JSON under the keys colName, value, tableName and compareType.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.CursorHelper;
import app.database.SqlBuilder;

public final class FilterCondition {
    public enum MatchType {NONE, PRAFIX, SUFFIX, INNER}

    ;

    final String columnName;
    /**
     * value is the only field that can change after construction, through setValue.
     */
    String value;
    final MatchType matchType;
    final String tableName;

    public FilterCondition(String tableName, String columnName, String value, MatchType matchType) {
        this.columnName = columnName;
        this.value = value;
        this.matchType = matchType;
        this.tableName = tableName;
    }

    public static FilterCondition fromJson(JSONObject source) {
        String colName = source.optString("colName");
        String value = source.optString("value");
        String tableName = source.optString("tableName");
        String compareType = source.optString("compareType");
        // valueOf throws IllegalArgumentException for an unknown compareType. A missing key fails
        // too, because optString then yields "".
        return new FilterCondition(tableName, colName, value, MatchType.valueOf(compareType));
    }

    public String getPattern() {
        // With value "ab", PRAFIX gives "ab%%", SUFFIX gives "%%ab" and INNER gives "%%ab%%". NONE
        // leaves "ab" for the "=" comparison.
        switch (matchType) {
            case PRAFIX:
                return value + "%%";
            case SUFFIX:
                return "%%" + value;
            case INNER:
                return "%%" + value + "%%";
            default:
                return value;
        }
    }

    public String toSql() {
        // The value is not part of this text; it is left to be supplied separately, for example
        // from getPattern.
        return new SqlBuilder()
                .appendToken(CursorHelper.qualifyColumn(tableName, columnName))
                .appendToken((matchType == MatchType.NONE ? "=" : "like"))
                .toString();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("colName", columnName);
        jo.put("value", value);
        jo.put("tableName", tableName);
        // Stores the enum constant's name, which fromJson parses back with valueOf.
        jo.put("compareType", matchType.toString());
        return jo;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
