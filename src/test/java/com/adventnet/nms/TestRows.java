/*
 * Test helpers that build rows from name-value pairs and store them in a single add through the
 * Persistence bean.
 */
package com.adventnet.nms;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/** Rows that the tests make and store. */
public final class TestRows {
    private TestRows() {
    }

    public static Row row(String table, Object... columnValues) {
        Row row = new Row(table);
        // Arguments alternate column name and value, so row("T", "A", 1, "B", 2) sets A to 1 and B
        // to 2; an odd count throws.
        for (int i = 0; i < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        return row;
    }

    /** Stores the rows through the persistence bean. */
    public static void add(Row... rows) throws Exception {
        DataObject dobj = new WritableDataObject();
        for (Row row : rows) {
            dobj.addRow(row);
        }
        ((Persistence) BeanUtil.lookup("Persistence")).add(dobj);
    }
}
