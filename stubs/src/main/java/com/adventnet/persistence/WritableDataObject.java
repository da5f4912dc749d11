/* Stand-in for the server framework's writable DataObject. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Join;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {
    private Map<String, List<Row>> tables = new LinkedHashMap<>();
    private List<ActionInfo> operations = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();

    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    private List<Row> rows(String tableName) {
        List<Row> rows = tables.get(tableName);
        return rows == null ? new ArrayList<>() : rows;
    }

    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator getRows(String tableName, Row row) {
        List<Row> related = new ArrayList<>();
        for (Row candidate : rows(tableName)) {
            if (isRelated(row, candidate)) {
                related.add(candidate);
            }
        }
        return related.iterator();
    }

    public Row getFirstRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getFirstRow(String tableName, Row row) {
        Iterator it = getRows(tableName, row);
        return it.hasNext() ? (Row) it.next() : null;
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        Row row = getFirstRow(tableName);
        if (row == null) {
            throw new DataAccessException("No row of table " + tableName + " to set " + columnName + " in");
        }
        row.set(columnName, value);
    }

    public Row findRow(Row row) {
        for (Row candidate : rows(row.getTableName())) {
            boolean found = true;
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                found &= value == null || sameValue(value, candidate.get((String) column));
            }
            if (found) {
                return candidate;
            }
        }
        return null;
    }

    public void addRow(Row row) {
        tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
        operations.add(new ActionInfo(ActionInfo.INSERT, row));
    }

    /** A row read elsewhere gives its values to this object's row of the same key. */
    public void updateRow(Row row) throws DataAccessException {
        Row own = findByKey(row);
        if (own == null) {
            throw new DataAccessException("No row with the key of " + row + " to update");
        }
        if (own != row) {
            for (Object column : row.getColumns()) {
                if (!sameValue(own.get((String) column), row.get((String) column))) {
                    own.set((String) column, row.get((String) column));
                }
            }
        }
        operations.add(new ActionInfo(ActionInfo.UPDATE, own));
    }

    public void deleteRow(Row row) throws DataAccessException {
        Row own = findByKey(row);
        if (own == null) {
            throw new DataAccessException("No row with the key of " + row + " to delete");
        }
        rows(row.getTableName()).remove(own);
        operations.add(new ActionInfo(ActionInfo.DELETE, own));
    }

    public void merge(DataObject dataObject) {
        WritableDataObject other = (WritableDataObject) dataObject;
        for (Row row : other.getAllRows()) {
            addStoredRow(row);
        }
        operations.addAll(other.operations);
        joins.addAll(other.joins);
    }

    public DataObject getDataObject(List tableNames, Row row) {
        WritableDataObject dobj = new WritableDataObject();
        for (Object tableName : tableNames) {
            Iterator it = getRows((String) tableName, row);
            while (it.hasNext()) {
                dobj.addStoredRow((Row) it.next());
            }
        }
        dobj.joins.addAll(joins);
        return dobj;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    /** The changes recorded so far, as a list of their own. */
    public List getOperations() {
        return new ArrayList<>(operations);
    }

    public void clearOperations() {
        operations = new ArrayList<>();
    }

    public Object clone() {
        WritableDataObject dobj = new WritableDataObject();
        Map<Row, Row> copies = new java.util.IdentityHashMap<>();
        for (Row row : getAllRows()) {
            copies.put(row, row.copy());
            dobj.addStoredRow(copies.get(row));
        }
        for (ActionInfo info : operations) {
            Row value = copies.containsKey(info.getValue()) ? copies.get(info.getValue()) : info.getValue().copy();
            dobj.operations.add(new ActionInfo(info.getOperation(), value));
        }
        dobj.joins.addAll(joins);
        return dobj;
    }

    /** Adds a row without recording an operation; a row of the same key is kept as it is. */
    public void addStoredRow(Row row) {
        if (findByKey(row) == null) {
            tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
        }
    }

    public List<Row> getAllRows() {
        List<Row> all = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            all.addAll(rows);
        }
        return all;
    }

    private Row findByKey(Row row) {
        for (Row candidate : rows(row.getTableName())) {
            if (candidate == row || sameValue(candidate.getKeyValues(), row.getKeyValues())) {
                return candidate;
            }
        }
        return null;
    }

    /** Related: the same key, the one's key columns holding the same values in the other, or a join. */
    private boolean isRelated(Row row, Row candidate) {
        if (row.getTableName().equals(candidate.getTableName())) {
            return sameValue(row.getKeyValues(), candidate.getKeyValues());
        }
        if (holdsKey(row, candidate) || holdsKey(candidate, row)) {
            return true;
        }
        for (Join join : joins) {
            if (joined(join, row, candidate) || joined(join, candidate, row)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holdsKey(Row keyRow, Row other) {
        for (String column : keyRow.getKeyColumns()) {
            if (keyRow.get(column) == null || !sameValue(keyRow.get(column), other.get(column))) {
                return false;
            }
        }
        return true;
    }

    private static boolean joined(Join join, Row base, Row referenced) {
        if (!join.getBaseTableAlias().equals(base.getTableName()) || !join.getReferencedTableAlias().equals(referenced.getTableName())) {
            return false;
        }
        for (int i = 0; i < join.getBaseTableColumns().length; i++) {
            Object value = base.get(join.getBaseTableColumns()[i]);
            if (value == null || !sameValue(value, referenced.get(join.getReferencedTableColumns()[i]))) {
                return false;
            }
        }
        return true;
    }

    /** Equal values, numbers of different types compared by their value. */
    public static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        if (a instanceof List && b instanceof List && ((List) a).size() == ((List) b).size()) {
            for (int i = 0; i < ((List) a).size(); i++) {
                if (!sameValue(((List) a).get(i), ((List) b).get(i))) {
                    return false;
                }
            }
            return true;
        }
        return a == null ? b == null : a.equals(b);
    }

    public String toString() {
        return "DataObject" + tables + " operations " + operations;
    }
}
