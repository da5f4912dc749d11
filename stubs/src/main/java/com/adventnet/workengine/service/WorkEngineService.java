/* Stand-in for the server framework's work engine service. */
package com.adventnet.workengine.service;

import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.WorkEngineException;

public class WorkEngineService {
    public WorkEngine getWorkEngine(String engineName) throws WorkEngineException {
        return new WorkEngine(engineName);
    }
}
