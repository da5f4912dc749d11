/*
 * Stand-in for the server framework's notice of one write (1 add, 2 update, 3 delete), published
 * on the "DataModelTopic" with the rows written and the message properties of the writing thread.
 */
package com.adventnet.persistence;

import java.util.Map;

public class OperationInfo {
    private final int operation;
    private final DataObject dataObject;
    private final Map messageProperties;

    public OperationInfo(int operation, DataObject dataObject, Map messageProperties) {
        this.operation = operation;
        this.dataObject = dataObject;
        this.messageProperties = messageProperties;
    }

    public int getOperation() {
        return operation;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public Object getMessageProperty(String name) {
        return messageProperties.get(name);
    }

    public String toString() {
        return "OperationInfo " + operation + " " + messageProperties + " " + dataObject;
    }
}
