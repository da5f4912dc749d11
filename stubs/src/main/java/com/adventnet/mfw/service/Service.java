/* Stand-in for the server framework's service life cycle, driven by the container. */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {
    void create(DataObject dataObject) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
