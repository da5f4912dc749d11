/*
 * Maps a text value to Long, Integer or Boolean by asking JDBC metadata for the column's SQL type;
 * any other type leaves the text as it is.
 */
package com.adventnet.nms.topo.mapper.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Converts values given as text to the Java type of the column they are stored in.
 */
public class MapperUtil {

    /**
     * The value in the column's Java type, taken from the column's type in the schema; text for a
     * column of any other type, and null for a null value.
     */
    public static Object getCompatibleData(String tableName, String columnName, String value) throws SQLException {
        if (value == null) {
            return null;
        }
        // Opens a connection on every call and closes it together with the metadata result.
        try (Connection con = RelationalAPI.getInstance().getConnection();
             ResultSet rs = con.getMetaData().getColumns(null, null, tableName, columnName)) {
            if (!rs.next()) {
                throw new SQLException("No column " + columnName + " in table " + tableName);
            }
            switch (rs.getInt("DATA_TYPE")) {
                case Types.BIGINT:
                    // The text is trimmed, so " 42 " becomes Long 42; text that is not a number
                    // throws NumberFormatException.
                    return Long.valueOf(value.trim());
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return Integer.valueOf(value.trim());
                case Types.BOOLEAN:
                case Types.BIT:
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text, such as "1", gives false.
                    return Boolean.valueOf(value.trim());
                default:
                    return value;
            }
        }
    }
}
