/*
 * Lets a method report a boolean back to its caller, since Java passes primitives by value.
 */
package com.adventnet.nms.discovery;

/**
 * A boolean that a callee can set for its caller; true until set.
 */
public class WrapperBoolean {

    public boolean value = true;
}
