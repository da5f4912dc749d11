/*
 * Lifecycle hooks for one component: start brings it up, close releases it, and either may fail
 * with MafException.
 */
package com.adventnet.nms.maf.service.internal;

import com.adventnet.nms.maf.MafException;

/**
 * A part of the MafService, started and closed with it.
 */
public interface MafServiceProvider {

    void start() throws MafException;

    void close() throws MafException;
}
