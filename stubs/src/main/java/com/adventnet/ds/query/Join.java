/* Stand-in for the server framework's query join: type 2 is an inner join, 1 a left outer join. */
package com.adventnet.ds.query;

import java.util.Arrays;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public String getBaseTableAlias() {
        return baseTable;
    }

    public String getReferencedTableAlias() {
        return referencedTable;
    }

    public String[] getBaseTableColumns() {
        return baseColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedColumns;
    }

    String toSQL() {
        StringBuilder sql = new StringBuilder(joinType == LEFT_JOIN ? " LEFT OUTER JOIN \"" : " INNER JOIN \"");
        sql.append(referencedTable).append("\" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i == 0 ? "" : " AND ").append(new Column(baseTable, baseColumns[i]).toSQL())
                    .append(" = ").append(new Column(referencedTable, referencedColumns[i]).toSQL());
        }
        return sql.toString();
    }

    public String toString() {
        return baseTable + Arrays.toString(baseColumns) + (joinType == LEFT_JOIN ? " =* " : " = ") + referencedTable + Arrays.toString(referencedColumns);
    }
}
