/* Stand-in for the server framework's workflow: a class that users plug in, run on a message. */
package com.adventnet.workengine;

import com.adventnet.workengine.message.WorkFlowMessage;

public interface WorkFlow {
    void execute(WorkFlowMessage message) throws Exception;
}
