/*
 * Stand-in for the server framework's row: the values of one table row by column name. A row of a
 * schema table knows its columns in table order; a row keeps its values as read or stored, and
 * which columns were set since.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row {
    private final String tableName;
    private final String tableAlias;
    private final List<String> columns;
    private final boolean known;
    private Map<String, Object> values = new HashMap<>();
    private Map<String, Object> originals = new HashMap<>();
    private Set<String> changed = new LinkedHashSet<>();

    public Row(String tableName) {
        this(tableName, tableName);
    }

    public Row(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias;
        MetaData md = MetaData.get(tableName);
        known = md != null;
        columns = known ? md.getColumns() : new ArrayList<>();
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public void set(String column, Object value) {
        if (!columns.contains(column)) {
            if (known) {
                throw new IllegalArgumentException("No column " + column + " in table " + tableName);
            }
            columns.add(column);
        }
        changed.add(column);
        values.put(column, value);
    }

    public List getColumns() {
        return new ArrayList<>(columns);
    }

    /** The values as read or stored, in column order. */
    public List getOriginalValues() {
        List list = new ArrayList();
        for (String column : columns) {
            list.add(originals.get(column));
        }
        return list;
    }

    /** The places, counted from 1, of the columns set since the row was read or stored; null when none. */
    public List getChangedColumnIndices() {
        if (changed.isEmpty()) {
            return null;
        }
        List list = new ArrayList();
        for (String column : changed) {
            list.add(columns.indexOf(column) + 1);
        }
        return list;
    }

    /** The names of the columns set since the row was read or stored. */
    public Set<String> getChangedColumns() {
        return changed;
    }

    /** Takes the current values as the stored ones. */
    public void markStored() {
        originals = new HashMap<>(values);
        changed = new LinkedHashSet<>();
    }

    /** The columns that identify the row: the table's primary key, or every column. */
    public List<String> getKeyColumns() {
        return known ? MetaData.get(tableName).getPrimaryKey() : columns;
    }

    public List getKeyValues() {
        List list = new ArrayList();
        for (String column : getKeyColumns()) {
            list.add(values.get(column));
        }
        return list;
    }

    public Row copy() {
        Row row = new Row(tableName, tableAlias);
        row.columns.clear();
        row.columns.addAll(columns);
        row.values = new HashMap<>(values);
        row.originals = new HashMap<>(originals);
        row.changed = new LinkedHashSet<>(changed);
        return row;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(tableAlias).append("{");
        for (String column : columns) {
            sb.append(column).append("=").append(values.get(column)).append(changed.contains(column) ? "*" : "").append(" ");
        }
        return sb.append("}").toString();
    }
}
