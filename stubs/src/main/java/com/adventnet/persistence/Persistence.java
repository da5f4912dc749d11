/*
 * Stand-in for the server framework's persistence bean, on the H2 database of RelationalAPI.
 * Every add, update and delete is published on the Messenger topic "DataModelTopic" as an
 * OperationInfo. Personalities (the tables that make up one resource type) are read from the
 * Personality and PersonalityTable tables that ship with the product schema.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.internal.Operation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Persistence {

    public static final String TOPIC = "DataModelTopic";

    public DataObject get(String tableName, Row key) throws DataAccessException {
        return get(tableName, keyCriteria(tableName, key));
    }

    public DataObject get(String tableName, List keys) throws DataAccessException {
        Criteria criteria = null;
        for (Object key : keys) {
            Criteria one = keyCriteria(tableName, (Row) key);
            criteria = criteria == null ? one : criteria.or(one);
        }
        return keys.isEmpty() ? new WritableDataObject() : get(tableName, criteria);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Runs the query and reads back one row per table and key; a table left without a match gives none. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        try {
            List params = new ArrayList();
            String sql = ((SelectQueryImpl) query).toSQL(params, true);
            List<Column> columns = ((SelectQueryImpl) query).getResultColumns(true);
            WritableDataObject dobj = new WritableDataObject();
            for (Object[] values : RelationalAPI.select(sql, params)) {
                Map<String, Row> rows = new LinkedHashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    String table = columns.get(i).getTableAlias();
                    rows.computeIfAbsent(table, Row::new).set(columns.get(i).getColumnName(), values[i]);
                }
                for (Row row : rows.values()) {
                    if (row.getKeyValues().stream().anyMatch(value -> value != null)) {
                        row.markStored();
                        dobj.addStoredRow(row);
                    }
                }
            }
            for (Object join : query.getJoins()) {
                dobj.addJoin((com.adventnet.ds.query.Join) join);
            }
            return dobj;
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Inserts every row, referenced tables first, and returns the rows as stored. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        List<Row> rows = ((WritableDataObject) dataObject).getAllRows();
        rows.sort(Comparator.comparingInt(row -> MetaData.depth(row.getTableName())));
        WritableDataObject stored = new WritableDataObject();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            for (Row row : rows) {
                stored.addStoredRow(insert(con, row));
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        publish(ActionInfo.INSERT, stored);
        return stored;
    }

    /** Writes the rows added, changed and deleted in the object. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        WritableDataObject written = new WritableDataObject();
        Set<Row> added = new LinkedHashSet<>();
        Set<Row> updated = new LinkedHashSet<>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            for (Object o : dobj.getOperations()) {
                ActionInfo info = (ActionInfo) o;
                if (info.getOperation() == ActionInfo.DELETE) {
                    execute(con, "DELETE FROM \"" + info.getValue().getTableName() + "\" WHERE " + keyCondition(info.getValue()), info.getValue().getKeyValues());
                    written.addStoredRow(info.getValue());
                } else if (info.getOperation() == ActionInfo.INSERT) {
                    added.add(info.getValue());
                } else {
                    updated.add(info.getValue());
                }
            }
            for (Row row : dobj.getAllRows()) {
                if (added.contains(row)) {
                    insert(con, row);
                } else if (updated.contains(row) || !row.getChangedColumns().isEmpty()) {
                    updateRow(con, row);
                } else {
                    continue;
                }
                row.markStored();
                written.addStoredRow(row);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        dobj.clearOperations();
        publish(ActionInfo.UPDATE, written);
        return dobj;
    }

    /** Deletes the row by its key, with the rows that reference it. */
    public void delete(Row row) throws DataAccessException {
        DataObject deleted = get(row.getTableName(), row);
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            execute(con, "DELETE FROM \"" + row.getTableName() + "\" WHERE " + keyCondition(row), row.getKeyValues());
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        publish(ActionInfo.DELETE, deleted);
    }

    public void delete(Criteria criteria) throws DataAccessException {
        String table = criteria.getTableAlias();
        DataObject deleted = get(table, criteria);
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            List params = new ArrayList();
            execute(con, "DELETE FROM \"" + table + "\" WHERE " + criteria.toSQL(params), params);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        publish(ActionInfo.DELETE, deleted);
    }

    public DataObject getForPersonality(String personality, Row key) throws DataAccessException {
        List personalities = new ArrayList();
        personalities.add(personality);
        return getForPersonalities(personalities, key);
    }

    public DataObject getForPersonality(String personality, List keys) throws DataAccessException {
        WritableDataObject dobj = new WritableDataObject();
        for (Object key : keys) {
            dobj.merge(getForPersonality(personality, (Row) key));
        }
        return dobj;
    }

    /** The rows of every table of the personalities for the key. */
    public DataObject getForPersonalities(List personalities, Row key) throws DataAccessException {
        WritableDataObject dobj = new WritableDataObject();
        Set<String> tables = new LinkedHashSet<>();
        for (Object personality : personalities) {
            tables.addAll(getPersonalityTables((String) personality));
        }
        for (String table : tables) {
            dobj.merge(get(table, key));
        }
        return dobj;
    }

    public DataObject getForPersonalities(List personalities, List dominantPersonalities, Row key) throws DataAccessException {
        List all = new ArrayList(personalities);
        all.addAll(dominantPersonalities);
        return getForPersonalities(all, key);
    }

    /** The most specific personalities whose dominant table holds the key. */
    public List getDominantPersonalities(Row key) throws DataAccessException {
        Map<String, List<String>> holding = new LinkedHashMap<>();
        for (Object[] personality : query("SELECT PERSONALITYNAME, DOMINANTTABLE FROM \"Personality\" ORDER BY PERSONALITYNAME", new ArrayList())) {
            String dominantTable = (String) personality[1];
            if (get(dominantTable, key).containsTable(dominantTable)) {
                holding.put((String) personality[0], getPersonalityTables((String) personality[0]));
            }
        }
        List result = new ArrayList();
        for (Map.Entry<String, List<String>> entry : holding.entrySet()) {
            boolean specific = true;
            for (List<String> other : holding.values()) {
                specific &= other == entry.getValue() || other.size() <= entry.getValue().size() || !other.containsAll(entry.getValue());
            }
            if (specific) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public WritableDataObject constructDataObject() {
        return new WritableDataObject();
    }

    private List<String> getPersonalityTables(String personality) throws DataAccessException {
        List params = new ArrayList();
        params.add(personality);
        List<String> tables = new ArrayList<>();
        for (Object[] row : query("SELECT TABLENAME FROM \"PersonalityTable\" WHERE PERSONALITYNAME = ? ORDER BY TABLEINDEX", params)) {
            tables.add((String) row[0]);
        }
        if (tables.isEmpty()) {
            throw new DataAccessException("Unknown personality " + personality);
        }
        return tables;
    }

    private List<Object[]> query(String sql, List params) throws DataAccessException {
        try {
            return RelationalAPI.select(sql, params);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** The table's columns named like the key row's key columns hold its values. */
    private static Criteria keyCriteria(String tableName, Row key) {
        Criteria criteria = null;
        for (String column : key.getKeyColumns()) {
            Criteria one = new Criteria(new Column(tableName, column), key.get(column), 0);
            criteria = criteria == null ? one : criteria.and(one);
        }
        return criteria;
    }

    private static String keyCondition(Row row) {
        StringBuilder sql = new StringBuilder();
        for (String column : row.getKeyColumns()) {
            sql.append(sql.length() == 0 ? "" : " AND ").append('"').append(column).append("\" = ?");
        }
        return sql.toString();
    }

    private static Row insert(Connection con, Row row) throws SQLException {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List params = new ArrayList();
        for (Object column : row.getColumns()) {
            if (row.get((String) column) != null) {
                names.append(params.isEmpty() ? "" : ", ").append('"').append(column).append('"');
                marks.append(params.isEmpty() ? "?" : ", ?");
                params.add(row.get((String) column));
            }
        }
        execute(con, "INSERT INTO \"" + row.getTableName() + "\" (" + names + ") VALUES (" + marks + ")", params);
        try (PreparedStatement ps = RelationalAPI.prepare(con, "SELECT * FROM \"" + row.getTableName() + "\" WHERE " + keyCondition(row), row.getKeyValues());
             ResultSet rs = ps.executeQuery()) {
            Row stored = new Row(row.getTableName());
            if (rs.next()) {
                for (Object column : stored.getColumns()) {
                    stored.set((String) column, rs.getObject((String) column));
                }
            }
            stored.markStored();
            return stored;
        }
    }

    private static void updateRow(Connection con, Row row) throws SQLException {
        StringBuilder sql = new StringBuilder("UPDATE \"").append(row.getTableName()).append("\" SET ");
        List params = new ArrayList();
        for (Object column : row.getColumns()) {
            if (!row.getKeyColumns().contains(column)) {
                sql.append(params.isEmpty() ? "" : ", ").append('"').append(column).append("\" = ?");
                params.add(row.get((String) column));
            }
        }
        params.addAll(row.getKeyValues());
        execute(con, sql.append(" WHERE ").append(keyCondition(row)).toString(), params);
    }

    private static void execute(Connection con, String sql, List params) throws SQLException {
        try (PreparedStatement ps = RelationalAPI.prepare(con, sql, params)) {
            ps.executeUpdate();
        }
    }

    private static void publish(int operation, DataObject dobj) {
        Messenger.publish(TOPIC, new OperationInfo(operation, dobj, Operation.takeMessageProperties()));
    }
}
