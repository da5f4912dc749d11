/*
 * A single shutdown callback, which may fail with MafException.
 */
package com.adventnet.nms.maf.service.internal;

import com.adventnet.nms.maf.MafException;

/**
 * Closed when the MafService stops.
 */
public interface StopServiceListener {

    void close() throws MafException;
}
