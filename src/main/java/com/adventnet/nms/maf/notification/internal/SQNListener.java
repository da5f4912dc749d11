/*
 * Connects one MessageListener, identified by messageListenerId, to the SelectQuery notification
 * service. startListen looks up the sync or async service bean and subscribes the listener to the
 * matching topic with a filter on that id; select queries are then added, looked up and removed
 * under sqids scoped to the same id. startListen must run first, since every other method uses the
 * service reference and topic it sets, and stopListen unregisters the id and unsubscribes.
 */
package com.adventnet.nms.maf.notification.internal;

import com.adventnet.ds.notification.NotificationServiceException;
import com.adventnet.ds.notification.SQNSMessageFilter;
import com.adventnet.ds.notification.SelectQueryNotification;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.nms.maf.MafException;

import java.util.logging.Logger;

/**
 * This class registers for the SelectQueryNotification and gives
 * callbacks for the ones which are registered.

 */

public class SQNListener {

    private SelectQueryNotification sqns            = null;
    private MessageListener messageListener         = null;
    private String          messageListenerId       = null;
    private Logger          logger                  = null;
    private boolean         syncMode                = false;
    private String          topicName               = null;

    /** Creates the SQNListener instance
    */
    public SQNListener(MessageListener messageListener, String messageListenerId, boolean syncMode) {
        logger = Logger.getLogger(this.getClass().getName());
        this.messageListener = messageListener;
        this.messageListenerId = messageListenerId;
        this.syncMode = syncMode;
    }


    public void startListen() throws MafException {

        try {
            // syncMode picks the bean here and the topic in registerForSelectQueryNotifications,
            // so a listener always pairs the sync bean with the sync topic, or the async bean with
            // the async topic.
            String jndiName = syncMode ? "syncselectquerynotification" : "selectquerynotification";
            sqns = (SelectQueryNotification) BeanUtil.lookup(jndiName);
            registerForSelectQueryNotifications();
        }
        catch(Exception e)  {
            throw new MafException(e.getMessage(), e);
        }
    }


    public void stopListen() throws MafException {
        try {
            // If unRegister throws, the unsubscribe below is skipped and the exception is rethrown
            // as MafException.
            sqns.unRegister(messageListenerId);
            Messenger.unsubscribe(topicName, messageListener);
        }
        catch(Exception e)  {
            throw new MafException(e.getMessage(), e);
        }
    }


    private void registerForSelectQueryNotifications() throws MafException {
        try {
             topicName = syncMode ? "SyncViewDataNotificationTopic" : "ViewDataNotificationTopic";
             SQNSMessageFilter sqnsFilter = new SQNSMessageFilter();
             sqnsFilter.setMessageListenerID(messageListenerId);
             Messenger.subscribe(topicName, messageListener, syncMode, sqnsFilter);
        }
        catch(Exception e)  {
            throw new MafException(e.getMessage(), e);
        }
    }

    public void addSQToTheListener(String sqid, SelectQuery sq) throws MafException {
        try {
            sqns.registerForNotification(sqid, sq, messageListenerId);
        }
        catch(NotificationServiceException e)  {
            throw new MafException(e.getMessage(), e);
        }
    }


    public void removeSQFromTheListener(String sqid) {
        // Unlike addSQToTheListener, anything thrown here is not wrapped in MafException.
        sqns.unRegister(sqid, messageListenerId);
    }

    public SelectQuery getSelectQueryFromSQNS(String sqid) {
        return sqns.getSelectQuery(sqid,messageListenerId);

    }
}// end of SQNListener
