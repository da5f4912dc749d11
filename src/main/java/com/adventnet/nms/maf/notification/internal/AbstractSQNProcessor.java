/*
 * Turns each SelectQuery notification message into per-row callbacks: onMessage unwraps an
 * SQNSMessage whose payload is a List of ViewNotificationInfo and hands each entry, in list order,
 * to the subclass's processNotification. Failures never leave onMessage; they are logged and the
 * rest of that message is dropped.
 */
package com.adventnet.nms.maf.notification.internal;

import com.adventnet.ds.notification.SQNSMessage;
import com.adventnet.ds.notification.ViewNotificationInfo;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.nms.maf.MafException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class gives callbacks for any action that gets registered with SelectQuerNotification
 *
 */
public abstract class AbstractSQNProcessor implements MessageListener {

    protected Logger logger  = null;

    /**
     * Default constructor, initializes the logger
     */
    public AbstractSQNProcessor() {
        // Named after the runtime subclass, so each concrete processor logs under its own class
        // name.
        logger = Logger.getLogger(this.getClass().getName());
    }


    /** Message listener callback */
    public void onMessage(Object message) {
        try {
            SQNSMessage sqnsMsg = (SQNSMessage) message;
            List notificationInfos = (List) sqnsMsg.getObject();
            logger.log(Level.FINER, "NotificationInfos Received from SelectQuery Notification Service: {0}", notificationInfos);
            // Any exception here, including a ClassCastException from an unexpected payload or a
            // MafException from a subclass, ends processing of the remaining entries in this list.
            processNotifications(notificationInfos);
        }
        catch (Exception e) {
            logger.logp(Level.SEVERE, "AbstractSQNProcessor", "processNotifications", "Exception while processing NotificationInfo ", e);
        }
    }

    private void processNotifications(List notificationInfos) throws MafException {
        int size = notificationInfos.size();
        for (int i=0; i<size; i++) {
            ViewNotificationInfo vnInfo = (ViewNotificationInfo) notificationInfos.get(i);
            processNotification(vnInfo);
        }
    }

    /**
     * Process notification sent by SelectQuery Notification service
     */
    public abstract void processNotification(ViewNotificationInfo vnInfo) throws MafException;

}// end of AbstractSQNProcessor
