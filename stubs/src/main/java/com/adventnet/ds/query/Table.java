/* Stand-in for the server framework's query table: its alias is its name. */
package com.adventnet.ds.query;

public class Table {
    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * This is always the table name here, while the framework's Table can also take a separate
     * alias.
     */
    public String getTableAlias() {
        return tableName;
    }

    public String toString() {
        return tableName;
    }
}
