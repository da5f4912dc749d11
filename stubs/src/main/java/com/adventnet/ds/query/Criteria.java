/*
 * Stand-in for the server framework's query criteria: a column compared with a value
 * (comparator 0: equal, 8: in an array or collection), or two criteria joined by AND or OR.
 */
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;

public class Criteria {
    public static final int EQUAL = 0;
    public static final int IN = 8;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final String operator;
    private final Criteria left;
    private final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        // Only EQUAL and IN are accepted here. The framework's Criteria also takes other
        // comparators, such as not-equal or LIKE, which this stub rejects with an exception.
        if (comparator != EQUAL && comparator != IN) {
            throw new IllegalArgumentException("Comparator " + comparator + " is not supported");
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.operator = null;
        this.left = null;
        this.right = null;
    }

    private Criteria(String operator, Criteria left, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria("AND", this, criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria("OR", this, criteria);
    }

    /** The table of the first column that the criteria compares. */
    public String getTableAlias() {
        return operator != null ? left.getTableAlias() : column.getTableAlias();
    }

    /** The criteria as an SQL condition; its values are added to params. */
    public String toSQL(List params) {
        if (operator != null) {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        if (comparator == EQUAL) {
            if (value == null) {
                return column.toSQL() + " IS NULL";
            }
            params.add(value);
            return column.toSQL() + " = ?";
        }
        Object[] values = value instanceof Collection ? ((Collection) value).toArray() : new Object[Array.getLength(value)];
        if (!(value instanceof Collection)) {
            for (int i = 0; i < values.length; i++) {
                values[i] = Array.get(value, i);
            }
        }
        if (values.length == 0) {
            return "1 = 0";
        }
        StringBuilder sql = new StringBuilder(column.toSQL()).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
        return sql.append(")").toString();
    }

    public String toString() {
        return operator != null ? "(" + left + " " + operator + " " + right + ")" : column + (comparator == EQUAL ? " = " : " IN ") + value;
    }
}
