/* Stand-in for the server framework's message filter: a subscriber gets only the messages it passes. */
package com.adventnet.mfw.message;

public interface MessageFilter {
    boolean passes(Object message);
}
