/* Stand-in for the server framework's operation context: message properties of the writing thread. */
package com.adventnet.persistence.internal;

import java.util.HashMap;
import java.util.Map;

public final class Operation {
    private static final ThreadLocal<Map> PROPERTIES = ThreadLocal.withInitial(HashMap::new);

    private Operation() {
    }

    public static void addMessageProperty(String name, Object value) {
        PROPERTIES.get().put(name, value);
    }

    /** The properties given in this thread since the last call, which clears them. */
    public static Map takeMessageProperties() {
        Map properties = PROPERTIES.get();
        PROPERTIES.remove();
        return properties;
    }
}
