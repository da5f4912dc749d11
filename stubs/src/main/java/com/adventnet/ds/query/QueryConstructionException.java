/* Stand-in for the server framework's query construction exception. */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String message) {
        super(message);
    }
}
