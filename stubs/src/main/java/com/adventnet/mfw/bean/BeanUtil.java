/* Stand-in for the server framework's bean registry: each bean is made at its first lookup and kept. */
package com.adventnet.mfw.bean;

import com.adventnet.ds.notification.SelectQueryNotification;
import com.adventnet.grouping.GroupingAPI;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;

import java.util.HashMap;
import java.util.Map;

public final class BeanUtil {
    private static final Map<String, Object> BEANS = new HashMap<>();

    private BeanUtil() {
    }

    public static synchronized Object lookup(String beanName) throws Exception {
        Object bean = BEANS.get(beanName);
        if (bean == null) {
            switch (beanName) {
                case "Persistence":
                case "Persistence-NT":
                    bean = new Persistence();
                    break;
                case "syncselectquerynotification":
                    bean = new SelectQueryNotification("SyncViewDataNotificationTopic");
                    break;
                case "selectquerynotification":
                    bean = new SelectQueryNotification("ViewDataNotificationTopic");
                    break;
                case "Scheduler":
                    bean = new Scheduler();
                    break;
                case "GroupingAPI":
                    bean = new GroupingAPI();
                    break;
                default:
                    throw new Exception("No bean named " + beanName);
            }
            BEANS.put(beanName, bean);
        }
        return bean;
    }
}
