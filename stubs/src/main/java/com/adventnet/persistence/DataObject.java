/* Stand-in for the server framework's DataObject: rows of several tables, with the changes made to them. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Join;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable {
    boolean containsTable(String tableName);

    Iterator getRows(String tableName) throws DataAccessException;

    /** The rows of the table related to the row: the same key, or through a join this object holds. */
    Iterator getRows(String tableName, Row row) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Row getFirstRow(String tableName, Row row) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    /** Sets the column of the table's first row. */
    void set(String tableName, String columnName, Object value) throws DataAccessException;

    /** The first row of the given row's table that holds every value set in it, or null. */
    Row findRow(Row row) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void merge(DataObject dataObject) throws DataAccessException;

    /** The rows of the tables related to the row, the row itself among them. */
    DataObject getDataObject(List tableNames, Row row) throws DataAccessException;

    void addJoin(Join join);

    List getOperations();

    Object clone();
}
