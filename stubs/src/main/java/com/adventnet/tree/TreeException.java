/* Stand-in for the server framework's tree exception. */
package com.adventnet.tree;

public class TreeException extends Exception {
    public TreeException(String message, Throwable cause) {
        super(message, cause);
    }
}
