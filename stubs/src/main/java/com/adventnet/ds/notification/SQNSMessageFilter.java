/* Stand-in for the server framework's filter that passes only one listener's select query notifications. */
package com.adventnet.ds.notification;

import com.adventnet.mfw.message.MessageFilter;

public class SQNSMessageFilter implements MessageFilter {
    private String messageListenerID;

    public void setMessageListenerID(String messageListenerID) {
        this.messageListenerID = messageListenerID;
    }

    public boolean passes(Object message) {
        return message instanceof SQNSMessage && ((SQNSMessage) message).getMessageListenerID().equals(messageListenerID);
    }
}
