/* Stand-in for the server framework's record of one change to a DataObject: 1 add, 2 update, 3 delete. */
package com.adventnet.persistence;

public class ActionInfo {
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final Row value;

    public ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }

    public String toString() {
        return operation + ":" + value;
    }
}
