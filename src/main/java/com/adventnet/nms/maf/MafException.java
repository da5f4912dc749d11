/*
 * Exception that carries a message and an optional underlying throwable in its own field, and
 * prints that throwable's stack trace before its own in each printStackTrace variant.
 */
package com.adventnet.nms.maf;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This  is a Base Exception thrown to map SystemExcpetions 
 * and readable error messages.
 * 
 **/

public class MafException
        extends Exception {
    /**
     * Held apart from Throwable's cause, which these constructors never set; getException is the
     * way to read it.
     */
    private Throwable cause = null;
    private String errMessage = null;

    public MafException() {
        super();
    }

    public MafException(String message) {
        super(message);
        errMessage = message;
    }

    public MafException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    public Throwable getException() {
        return cause;
    }

    public String getMessage() {
        return super.getMessage();
    }

    public void printStackTrace() {
        // The wrapped trace prints first, then this exception's own trace.
        if (cause != null) {
            cause.printStackTrace();
        }
        super.printStackTrace();
    }

    public void printStackTrace(PrintStream ps) {
        if (cause != null) {
            cause.printStackTrace(ps);
        }
        super.printStackTrace(ps);
    }

    public void printStackTrace(PrintWriter pw) {
        if (cause != null) {
            cause.printStackTrace(pw);
        }
        super.printStackTrace(pw);
    }
}
