/* Stand-in for the server framework's notification service exception. */
package com.adventnet.ds.notification;

public class NotificationServiceException extends Exception {
    public NotificationServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
