package com.adventnet.nms.maf.notification.internal;

import com.adventnet.mfw.message.MessageFilter;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.nms.maf.MafException;
import com.adventnet.nms.maf.service.internal.MafService;
import com.adventnet.nms.maf.service.internal.StopServiceListener;

import java.util.logging.Logger;

/**
 * This class registers for the Topic-Notification.
 */

public class TopicNotificationListener  implements StopServiceListener {

    private String          notificationSourceName             = null;
    private boolean         transacted                         = false;
    private MessageFilter   messageFilter                      = null;
    /**
     * Delivery is synchronous by default unless setSyncMode(false) is called before start().
     */
    private boolean         syncMode                           = true;
    private boolean         noLocal                            = false;
    private MessageListener messageListener                    = null;
    private Logger          logger                             = Logger.getLogger(this.getClass().getName());

    /** 
    * Creates the TopicNotificationListener instance.
    */
    public TopicNotificationListener () {
        // Every instance joins the static stop list in MafService, so MafService.stop() calls
        // close() on it. The list keeps the instance reachable until removeStopServiceListener()
        // is called.
        MafService.addStopServiceListener(this);
    }


    /**
     * Starts listening for the Topic-Notification
     */
    public void start() throws MafException {
        // All setters must run before start(), because later changes do not alter a subscription
        // already made. The source name, listener and filter are passed as set, including null.
        try {
            if (syncMode) {
               Messenger.subscribe(notificationSourceName, messageListener, true, messageFilter);
            }
            else {
               Messenger.subscribe(notificationSourceName, messageListener, false, messageFilter);
            }
        }
        catch(Exception e)  {
            throw new MafException(e.getMessage(), e);
        }
    }

    /**
     * To set the Topic name to be listened from.
     * @param lookupStr lookup name of the Notification Topic
     */
    public void setNotificationSourceName(String lookupStr) {
        notificationSourceName = lookupStr;
    }

    public void setTransacted(boolean transacted) {
        this.transacted = transacted;
    }

    /**
     * Ignore this
     * @param ackMode
     */
    public void setAcknowledgeMode(int ackMode) {
    }

    public void setSyncMode(boolean syncMode) {
        this.syncMode = syncMode;
    }


    public void setMessageFilter(MessageFilter messageFilter) {
        this.messageFilter = messageFilter;
    }

    public void setNoLocal(boolean noLocal) {
        this.noLocal = noLocal;
    }

    public void setMessageListener(MessageListener ml) {
        messageListener = ml;
    }

    public void close() throws MafException {
        // As of now not doing anything here.
        // even if TopicNotificationListener is closed
        // topic subscription will be active.
    }
    
    @Override
    public String toString() {
    	return("TopicNotificationListener: "+notificationSourceName);
    }

}// end of TopicNotificationListener
