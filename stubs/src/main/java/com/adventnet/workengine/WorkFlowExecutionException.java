/* Stand-in for the server framework's exception of a workflow that failed while it ran. */
package com.adventnet.workengine;

public class WorkFlowExecutionException extends WorkEngineException {
    public WorkFlowExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
