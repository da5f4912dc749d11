/*
 * Stand-in for the server framework's query utility: rebuilds select queries stored in the
 * SelectQuery, SelectTable, SelectColumn, JoinTable, JoinColumns, Criteria and RelationalCriteria
 * tables. A table's alias is its name; the relational criteria of a query are ANDed.
 */
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class QueryUtil {
    private QueryUtil() {
    }

    public static SelectQuery[] getSelectQueryFromDO(DataObject dobj) throws DataAccessException {
        List<SelectQuery> queries = new ArrayList<>();
        Iterator it = dobj.getRows("SelectQuery");
        while (it.hasNext()) {
            Object queryId = ((Row) it.next()).get("QUERYID");
            List<Row> joinTables = rows(dobj, "JoinTable", queryId);
            String base = null;
            for (Row table : rows(dobj, "SelectTable", queryId)) {
                if (joinTables.stream().noneMatch(join -> join.get("TABLEALIAS").equals(table.get("TABLEALIAS")))) {
                    base = (String) table.get("TABLEALIAS");
                }
            }
            SelectQuery query = new SelectQueryImpl(new Table(base));
            List<Row> columns = rows(dobj, "SelectColumn", queryId);
            columns.sort(Comparator.comparing(column -> (Integer) column.get("COLUMNINDEX")));
            for (Row column : columns) {
                query.addSelectColumn(new Column((String) column.get("TABLEALIAS"), (String) column.get("COLUMNNAME")));
            }
            List<String> joined = new ArrayList<>();
            joined.add(base);
            while (!joinTables.isEmpty()) {
                Row join = joinTables.stream().filter(j -> joined.contains(j.get("BASETABLEALIAS"))).findFirst()
                        .orElseThrow(() -> new DataAccessException("Join tables of query " + queryId + " do not reach its base table"));
                joinTables.remove(join);
                List<Row> joinColumns = rows(dobj, "JoinColumns", queryId);
                joinColumns.removeIf(column -> !column.get("TABLEALIAS").equals(join.get("TABLEALIAS")));
                joinColumns.sort(Comparator.comparing(column -> (Integer) column.get("COLUMNINDEX")));
                String[] baseColumns = joinColumns.stream().map(column -> column.get("BASECOLUMN")).toArray(String[]::new);
                String[] referencedColumns = joinColumns.stream().map(column -> column.get("REFERENCEDCOLUMN")).toArray(String[]::new);
                query.addJoin(new Join((String) join.get("BASETABLEALIAS"), (String) join.get("TABLEALIAS"), baseColumns, referencedColumns, (Integer) join.get("JOINTYPE")));
                joined.add((String) join.get("TABLEALIAS"));
            }
            Criteria criteria = null;
            for (Row relational : rows(dobj, "RelationalCriteria", queryId)) {
                Criteria one = new Criteria(new Column((String) relational.get("TABLEALIAS"), (String) relational.get("COLUMNNAME")),
                        relational.get("VALUE"), (Integer) relational.get("COMPARATOR"));
                criteria = criteria == null ? one : criteria.and(one);
            }
            query.setCriteria(criteria);
            queries.add(query);
        }
        return queries.toArray(new SelectQuery[0]);
    }

    private static List<Row> rows(DataObject dobj, String table, Object queryId) {
        List<Row> rows = new ArrayList<>();
        for (Row row : ((WritableDataObject) dobj).getAllRows()) {
            if (row.getTableName().equals(table) && queryId.equals(row.get("QUERYID"))) {
                rows.add(row);
            }
        }
        return rows;
    }
}
