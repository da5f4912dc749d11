/*
 * Stand-in for the server framework's messaging: topics in this process. A synchronous subscriber
 * gets a message in the publisher's thread, the others on a background thread, in order.
 */
package com.adventnet.mfw.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Messenger {
    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());
    private static final Map<String, List<Object[]>> SUBSCRIBERS = new ConcurrentHashMap<>();
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Messenger");
        thread.setDaemon(true);
        return thread;
    });

    private Messenger() {
    }

    public static void subscribe(String topic, MessageListener listener, boolean sync, MessageFilter filter) {
        SUBSCRIBERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(new Object[]{listener, sync, filter});
    }

    /** Ends every subscription of the listener to the topic. */
    public static void unsubscribe(String topic, MessageListener listener) {
        SUBSCRIBERS.getOrDefault(topic, new ArrayList<>()).removeIf(subscriber -> subscriber[0] == listener);
    }

    public static void publish(String topic, Object message) {
        for (Object[] subscriber : SUBSCRIBERS.getOrDefault(topic, new ArrayList<>())) {
            MessageListener listener = (MessageListener) subscriber[0];
            MessageFilter filter = (MessageFilter) subscriber[2];
            if (filter != null && !filter.passes(message)) {
                continue;
            }
            if ((Boolean) subscriber[1]) {
                deliver(listener, message);
            } else {
                ASYNC.execute(() -> deliver(listener, message));
            }
        }
    }

    private static void deliver(MessageListener listener, Object message) {
        try {
            listener.onMessage(message);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Listener " + listener + " failed on " + message, e);
        }
    }
}
