/* Stand-in for the server framework's select query notification: ViewNotificationInfos for one listener. */
package com.adventnet.ds.notification;

import java.util.List;

public class SQNSMessage {
    private final String messageListenerID;
    private final List notificationInfos;

    public SQNSMessage(String messageListenerID, List notificationInfos) {
        this.messageListenerID = messageListenerID;
        this.notificationInfos = notificationInfos;
    }

    public String getMessageListenerID() {
        return messageListenerID;
    }

    public Object getObject() {
        return notificationInfos;
    }
}
