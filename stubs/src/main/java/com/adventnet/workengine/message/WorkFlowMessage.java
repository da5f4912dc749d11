/* Stand-in for the server framework's workflow message: the workflow it runs, its template variables and objects. */
package com.adventnet.workengine.message;

import java.util.HashMap;
import java.util.Map;

public class WorkFlowMessage {
    private final Map<String, Object> templateVariables = new HashMap<>();
    private ObjectStore objectStore = new ObjectStore();
    private String workFlowName;

    public void setTemplateVariable(String scope, String name, Object value) {
        templateVariables.put(scope + "." + name, value);
    }

    public Object getTemplateVariable(String scope, String name) {
        return templateVariables.get(scope + "." + name);
    }

    public ObjectStore getObjectStore() {
        return objectStore;
    }

    public void setObjectStore(ObjectStore objectStore) {
        this.objectStore = objectStore;
    }

    public String getWorkFlowName() {
        return workFlowName;
    }

    public void setWorkFlowName(String workFlowName) {
        this.workFlowName = workFlowName;
    }

    public String toString() {
        return "WorkFlowMessage " + workFlowName + " " + templateVariables + " " + objectStore;
    }
}
