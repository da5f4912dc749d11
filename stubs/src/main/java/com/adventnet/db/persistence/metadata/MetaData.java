/*
 * Stand-in for the server framework's table metadata: columns in table order, primary keys and
 * referenced tables, read from the database's own catalogue.
 */
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MetaData {

    private final List<String> columns = new ArrayList<>();
    private final List<String> primaryKey = new ArrayList<>();
    private final List<String> referencedTables = new ArrayList<>();
    private static final Map<String, MetaData> TABLES = new HashMap<>();

    private MetaData() {
    }

    /** The table's metadata, or null for a name that is no table or view of the schema. */
    public static synchronized MetaData get(String table) {
        if (table == null) {
            return null;
        }
        if (!TABLES.containsKey(table)) {
            TABLES.put(table, read(table));
        }
        return TABLES.get(table);
    }

    private static MetaData read(String table) {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData dbmd = con.getMetaData();
            MetaData md = new MetaData();
            try (ResultSet rs = dbmd.getColumns(null, "PUBLIC", table, null)) {
                while (rs.next()) {
                    md.columns.add(rs.getString("COLUMN_NAME"));
                }
            }
            if (md.columns.isEmpty()) {
                return null;
            }
            try (ResultSet rs = dbmd.getPrimaryKeys(null, "PUBLIC", table)) {
                String[] pk = new String[md.columns.size()];
                while (rs.next()) {
                    pk[rs.getInt("KEY_SEQ") - 1] = rs.getString("COLUMN_NAME");
                }
                for (String column : pk) {
                    if (column != null) {
                        md.primaryKey.add(column);
                    }
                }
            }
            try (ResultSet rs = dbmd.getImportedKeys(null, "PUBLIC", table)) {
                while (rs.next()) {
                    md.referencedTables.add(rs.getString("PKTABLE_NAME"));
                }
            }
            return md;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public List<String> getColumns() {
        return new ArrayList<>(columns);
    }

    /** The primary key columns; a table without one (a view) is keyed by all its columns. */
    public List<String> getPrimaryKey() {
        return primaryKey.isEmpty() ? getColumns() : primaryKey;
    }

    /** How many references lead from the table down to a table that references none. */
    public static int depth(String table) {
        MetaData md = get(table);
        int depth = 0;
        if (md != null) {
            for (String ref : md.referencedTables) {
                if (!ref.equals(table)) {
                    depth = Math.max(depth, depth(ref) + 1);
                }
            }
        }
        return depth;
    }
}
