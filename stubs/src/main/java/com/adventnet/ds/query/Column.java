/*
 * Stand-in for the server framework's query column. "*" stands for every column of its table,
 * or of every table of the query when the table is null. Equal when table and name are equal.
 */
package com.adventnet.ds.query;

import java.util.Objects;

public class Column {
    private final String tableAlias;
    private final String columnName;
    private final String function;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    private Column(String tableAlias, String columnName, String function) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.function = function;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The aggregate of the highest value of this column. */
    public Column maximum() {
        return new Column(tableAlias, columnName, "MAX");
    }

    /** The column as SQL, with its table and its aggregate. */
    String toSQL() {
        String sql = "\"" + tableAlias + "\".\"" + columnName + "\"";
        return function == null ? sql : function + "(" + sql + ")";
    }

    public boolean equals(Object o) {
        return o instanceof Column && Objects.equals(tableAlias, ((Column) o).tableAlias)
                && Objects.equals(columnName, ((Column) o).columnName) && Objects.equals(function, ((Column) o).function);
    }

    public int hashCode() {
        return Objects.hash(tableAlias, columnName, function);
    }

    public String toString() {
        return function == null ? tableAlias + "." + columnName : function + "(" + tableAlias + "." + columnName + ")";
    }
}
