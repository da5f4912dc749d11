/*
 * Stand-in for the server framework's select query notification service. It keeps the queries
 * registered for each listener; after each write (a notice on "DataModelTopic") it runs every
 * query again, compares the rows with its last run by their primary-key values, and publishes on
 * its topic an SQNSMessage for each listener whose rows changed. The bean registry holds one on
 * "SyncViewDataNotificationTopic" and one on "ViewDataNotificationTopic".
 */
package com.adventnet.ds.notification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.Persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectQueryNotification implements MessageListener {
    private static final Logger LOGGER = Logger.getLogger(SelectQueryNotification.class.getName());

    /** listener id, then select query id: the query and the rows of its last run by key. */
    private final Map<String, Map<String, Object[]>> registrations = new LinkedHashMap<>();

    private final String topic;

    public SelectQueryNotification(String topic) {
        this.topic = topic;
        Messenger.subscribe(Persistence.TOPIC, this, true, null);
    }

    public synchronized void registerForNotification(String sqid, SelectQuery query, String listenerId) throws NotificationServiceException {
        registrations.computeIfAbsent(listenerId, l -> new LinkedHashMap<>()).put(sqid, new Object[]{query, run(query)});
    }

    public synchronized void unRegister(String listenerId) {
        registrations.remove(listenerId);
    }

    public synchronized void unRegister(String sqid, String listenerId) {
        registrations.getOrDefault(listenerId, new LinkedHashMap<>()).remove(sqid);
    }

    public synchronized SelectQuery getSelectQuery(String sqid, String listenerId) {
        Object[] registration = registrations.getOrDefault(listenerId, new LinkedHashMap<>()).get(sqid);
        return registration == null ? null : (SelectQuery) registration[0];
    }

    public void onMessage(Object message) {
        Map<String, List> messages = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, Map<String, Object[]>> listener : registrations.entrySet()) {
                for (Map.Entry<String, Object[]> query : listener.getValue().entrySet()) {
                    try {
                        Map<List, List> rows = run((SelectQuery) query.getValue()[0]);
                        List actions = compare((Map<List, List>) query.getValue()[1], rows);
                        query.getValue()[1] = rows;
                        if (!actions.isEmpty()) {
                            messages.computeIfAbsent(listener.getKey(), l -> new ArrayList()).add(new ViewNotificationInfo(query.getKey(), actions));
                        }
                    } catch (NotificationServiceException e) {
                        LOGGER.log(Level.SEVERE, "Query " + query.getKey() + " could not be run again", e);
                    }
                }
            }
        }
        for (Map.Entry<String, List> entry : messages.entrySet()) {
            Messenger.publish(topic, new SQNSMessage(entry.getKey(), entry.getValue()));
        }
    }

    private static List compare(Map<List, List> before, Map<List, List> after) {
        List actions = new ArrayList();
        for (Map.Entry<List, List> row : after.entrySet()) {
            List old = before.get(row.getKey());
            if (old == null) {
                actions.add(new ViewRowAction(1, new ViewRow(row.getValue()), null));
            } else if (!Objects.equals(old, row.getValue())) {
                actions.add(new ViewRowAction(2, new ViewRow(row.getValue()), new ViewRow(old)));
            }
        }
        for (Map.Entry<List, List> row : before.entrySet()) {
            if (!after.containsKey(row.getKey())) {
                actions.add(new ViewRowAction(3, new ViewRow(row.getValue()), null));
            }
        }
        return actions;
    }

    /** The query's rows, values in select-column order, by the values of their primary-key columns. */
    private static Map<List, List> run(SelectQuery query) throws NotificationServiceException {
        List<Column> columns = ((SelectQueryImpl) query).getResultColumns(false);
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            MetaData md = MetaData.get(columns.get(i).getTableAlias());
            if (md != null && md.getPrimaryKey().contains(columns.get(i).getColumnName())) {
                keys.add(i);
            }
        }
        Map<List, List> rows = new LinkedHashMap<>();
        try {
            List params = new ArrayList();
            String sql = ((SelectQueryImpl) query).toSQL(params, false);
            for (Object[] row : RelationalAPI.select(sql, params)) {
                List values = Arrays.asList(row);
                List key = new ArrayList();
                for (int i : keys) {
                    key.add(values.get(i));
                }
                rows.put(keys.isEmpty() ? values : key, values);
            }
            return rows;
        } catch (Exception e) {
            throw new NotificationServiceException(e.getMessage(), e);
        }
    }
}
