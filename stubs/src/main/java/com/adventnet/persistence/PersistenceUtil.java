/* Stand-in for the server framework's persistence utility: the difference of two DataObjects. */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public final class PersistenceUtil {
    private PersistenceUtil() {
    }

    /** Rows only in the new object are added (1), rows whose values differ updated (2), rows only in the old deleted (3). */
    public static List diff(DataObject oldDO, DataObject newDO) throws DataAccessException {
        List actions = new ArrayList();
        for (Row row : ((WritableDataObject) newDO).getAllRows()) {
            Row old = oldDO.findRow(keyOf(row));
            if (old == null) {
                actions.add(new ActionInfo(ActionInfo.INSERT, row));
            } else {
                for (Object column : row.getColumns()) {
                    if (!WritableDataObject.sameValue(row.get((String) column), old.get((String) column))) {
                        actions.add(new ActionInfo(ActionInfo.UPDATE, row));
                        break;
                    }
                }
            }
        }
        for (Row row : ((WritableDataObject) oldDO).getAllRows()) {
            if (newDO.findRow(keyOf(row)) == null) {
                actions.add(new ActionInfo(ActionInfo.DELETE, row));
            }
        }
        return actions;
    }

    private static Row keyOf(Row row) {
        Row key = new Row(row.getTableName());
        for (String column : row.getKeyColumns()) {
            key.set(column, row.get(column));
        }
        return key;
    }
}
