/* Stand-in for the server framework's work engine exception. */
package com.adventnet.workengine;

public class WorkEngineException extends Exception {
    public WorkEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
