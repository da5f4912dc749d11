/*
 * The checked exception of the topology layer; lower-level failures are wrapped in it with their
 * message and cause.
 */
package com.adventnet.nms.topo;

/**
 * Thrown by the topology API when a resource job fails; the cause, if any, is kept.
 */
public class TopoException extends Exception {

    public TopoException(String message) {
        super(message);
    }

    public TopoException(String message, Throwable cause) {
        super(message, cause);
    }
}
