/* Stand-in for the server framework's service registry. */
package com.adventnet.mfw.service;

import com.adventnet.workengine.service.WorkEngineService;

public final class ServiceUtil {
    private static final WorkEngineService WORK_ENGINE_SERVICE = new WorkEngineService();

    private ServiceUtil() {
    }

    public static Object lookup(String serviceName) throws Exception {
        if ("WorkEngineService".equals(serviceName)) {
            return WORK_ENGINE_SERVICE;
        }
        throw new Exception("No service named " + serviceName);
    }
}
