/*
 * A yes-or-no check on one host address and discovery id; false keeps the host out.
 */
package com.adventnet.nms.discovery;

/**
 * Asked before a discovered host is added; handed in by the caller of the discovery.
 */
public interface HostAdditionListener {

    boolean canAddHost(String ipAddress, Long discoveryId);
}
