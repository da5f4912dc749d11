/* Stand-in for the server framework's change of one view row: 1 added, 2 changed, 3 deleted (the row as it was). */
package com.adventnet.ds.notification;

public class ViewRowAction {
    private final int viewOperation;
    private final ViewRow row;
    private final ViewRow oldRow;

    public ViewRowAction(int viewOperation, ViewRow row, ViewRow oldRow) {
        this.viewOperation = viewOperation;
        this.row = row;
        this.oldRow = oldRow;
    }

    public int getViewOperation() {
        return viewOperation;
    }

    public ViewRow getRow() {
        return row;
    }

    public ViewRow getOldRow() {
        return oldRow;
    }
}
