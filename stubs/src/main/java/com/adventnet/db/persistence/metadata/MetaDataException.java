/* Stand-in for the server framework's metadata exception. */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
    public MetaDataException(String message) {
        super(message);
    }
}
