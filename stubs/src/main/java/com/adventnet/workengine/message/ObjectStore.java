/* Stand-in for the server framework's object store of a workflow message. */
package com.adventnet.workengine.message;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore {
    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String name, Object value) {
        objects.put(name, value);
    }

    public Object getObject(String name) {
        return objects.get(name);
    }

    public String toString() {
        return objects.toString();
    }
}
