/*
 * A stateless shared instance that sends a status DataObject to the TopoStatusTopic topic through
 * Messenger.
 */
package com.adventnet.nms.topo.spgn.internal;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataObject;

/**
 * Publishes the status changes of resources on the status topic.
 */
public class StatusPublisher {

    /**
     * Subscribers must listen on this exact name.
     */
    public static final String STATUS_TOPIC = "TopoStatusTopic";

    private static final StatusPublisher INSTANCE = new StatusPublisher();

    public static StatusPublisher getInstance() {
        return INSTANCE;
    }

    public void publishMessage(DataObject statusDO) {
        Messenger.publish(STATUS_TOPIC, statusDO);
    }
}
