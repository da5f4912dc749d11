/* Stand-in for the server framework's view row: the values of one result row, in select-column order. */
package com.adventnet.ds.notification;

import java.util.List;

public class ViewRow {
    private final List values;

    public ViewRow(List values) {
        this.values = values;
    }

    public List getValues() {
        return values;
    }

    public String toString() {
        return values.toString();
    }
}
