/* Stand-in for the server framework's select query, turned into SQL with its values as parameters. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.MetaData;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;
    private boolean lock;
    private Column orderColumn;
    private long[] order;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public List getSelectColumns() {
        return selectColumns;
    }

    public List getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join join : joins) {
            tables.add(new Table(join.getReferencedTableAlias()));
        }
        return tables;
    }

    public List getJoins() {
        return joins;
    }

    /** Orders the rows by the place of the column's value in values. */
    public void setOrder(Column column, long[] values) {
        orderColumn = column;
        order = values;
    }

    /**
     * The columns that the query reads: "*" spelt out, and with wholeTables every column of each
     * table that a select column names, so that each table's rows can be read back whole.
     */
    public List<Column> getResultColumns(boolean wholeTables) {
        List<Column> result = new ArrayList<>();
        for (Object t : getTableList()) {
            String table = ((Table) t).getTableAlias();
            boolean whole = false;
            for (Column column : selectColumns) {
                if ((column.getTableAlias() == null || column.getTableAlias().equals(table))
                        && (wholeTables || "*".equals(column.getColumnName()))) {
                    whole = true;
                }
            }
            if (whole && MetaData.get(table) != null) {
                for (String name : MetaData.get(table).getColumns()) {
                    result.add(new Column(table, name));
                }
            }
        }
        if (!wholeTables) {
            for (Column column : selectColumns) {
                if (!"*".equals(column.getColumnName())) {
                    result.add(column);
                }
            }
        }
        return result;
    }

    /** The query as SQL; its values are added to params. */
    public String toSQL(List params, boolean wholeTables) throws QueryConstructionException {
        List<Column> columns = getResultColumns(wholeTables);
        if (columns.isEmpty()) {
            throw new QueryConstructionException("No column to select in " + this);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).toSQL());
        }
        sql.append(" FROM \"").append(baseTable.getTableName()).append("\"");
        for (Join join : joins) {
            sql.append(join.toSQL());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        if (orderColumn != null && order.length > 0) {
            sql.append(" ORDER BY CASE ").append(orderColumn.toSQL());
            for (int i = 0; i < order.length; i++) {
                sql.append(" WHEN ? THEN ").append(i);
                params.add(order[i]);
            }
            sql.append(" END");
        }
        return lock ? sql.append(" FOR UPDATE").toString() : sql.toString();
    }

    public String toString() {
        return "SELECT " + selectColumns + " FROM " + baseTable + " " + joins + " WHERE " + criteria + (lock ? " FOR UPDATE" : "");
    }
}
