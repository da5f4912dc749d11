/* Stand-in for the server framework's grouping exception. */
package com.adventnet.grouping;

public class GroupingException extends Exception {
    public GroupingException(String message, Throwable cause) {
        super(message, cause);
    }
}
