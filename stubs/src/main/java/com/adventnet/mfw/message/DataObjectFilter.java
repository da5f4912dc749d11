/* Stand-in for the server framework's filter of write notices: passes those whose rows touch one of its tables. */
package com.adventnet.mfw.message;

import com.adventnet.persistence.OperationInfo;

import java.util.ArrayList;
import java.util.List;

public class DataObjectFilter implements MessageFilter {
    private List tableList = new ArrayList();

    public void setTableList(List tableList) {
        this.tableList = tableList;
    }

    public boolean passes(Object message) {
        if (message instanceof OperationInfo) {
            for (Object table : tableList) {
                if (((OperationInfo) message).getDataObject().containsTable((String) table)) {
                    return true;
                }
            }
        }
        return false;
    }
}
