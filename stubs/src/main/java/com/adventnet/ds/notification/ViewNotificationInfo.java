/* Stand-in for the server framework's notice of the row changes of one registered select query. */
package com.adventnet.ds.notification;

import java.util.List;

public class ViewNotificationInfo {
    private final String selectQueryID;
    private final List viewRowActions;

    public ViewNotificationInfo(String selectQueryID, List viewRowActions) {
        this.selectQueryID = selectQueryID;
        this.viewRowActions = viewRowActions;
    }

    public String getSelectQueryID() {
        return selectQueryID;
    }

    public List getViewRowActions() {
        return viewRowActions;
    }
}
