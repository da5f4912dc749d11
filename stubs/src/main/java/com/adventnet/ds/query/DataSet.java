/* Stand-in for the server framework's data set: the rows of a query as run, columns counted from 1. */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet {
    private final ResultSet resultSet;

    public DataSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** The number of the current row, from 1. */
    public int getRow() throws SQLException {
        return resultSet.getRow();
    }

    public Object getValue(int columnIndex) throws SQLException {
        return resultSet.getObject(columnIndex);
    }

    public void close() throws SQLException {
        resultSet.getStatement().close();
    }
}
