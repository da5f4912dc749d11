/*
 * Checks the management-action service end to end against a live TopoBean and persistence.
 * addAction stores an action whose select query picks resources of one display type, and
 * RecordingAction appends every run to the shared runs list. The tests change resources through
 * TopoBean or persistence, then poll runs for the expected action. The bean, persistence and
 * service are static and shared, so the tests are ordered: the second deletes the async actions,
 * the fifth stops the service, and runs must be empty between tests.
 */
package com.adventnet.nms.maf.service.internal;

import com.adventnet.ds.notification.SelectQueryNotification;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.nms.maf.notification.internal.TopicNotificationListener;
import com.adventnet.nms.topo.discovery.util.ModelingUtil;
import com.adventnet.nms.topo.internal.TopoBean;
import com.adventnet.nms.topo.spgn.internal.StatusPublisher;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.WorkFlow;
import com.adventnet.workengine.message.WorkFlowMessage;
import org.junit.jupiter.api.BeforeAll;

import static com.adventnet.nms.TestRows.add;
import static com.adventnet.nms.TestRows.row;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Order matters because the fifth test stops the service and counts runs, which only works after
 * the earlier tests have taken every recorded run off the list.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MafServiceTest {

    static MafService service;
    static TopoBean bean;
    static Persistence persistence;

    /** What the actions ran with: action name, updateType, INPUTDO. */
    static final List<Object[]> runs = Collections.synchronizedList(new ArrayList<>());

    /**
     * The work engine calls this for each action run. The workflow name equals the action name, so
     * it is both the key run() matches on and the name under which updateType is read.
     */
    public static class RecordingAction implements WorkFlow {
        public void execute(WorkFlowMessage message) {
            String action = message.getWorkFlowName();
            runs.add(new Object[]{action, message.getTemplateVariable(action, "updateType"), message.getObjectStore().getObject("INPUTDO")});
        }
    }


    /** Stores a query of the resources of the display type with their alarm status; gives the action's row to store. */
    static Row addAction(long queryId, String action, String displayType, boolean sync) throws Exception {
        // All query and workflow rows go in one add call. The workflow definition ties the action
        // name to RecordingAction under the topology engine.
        add(row("SelectQuery", "QUERYID", queryId), row("SelectTable", "QUERYID", queryId, "TABLEALIAS", "Resources"),
                row("SelectTable", "QUERYID", queryId, "TABLEALIAS", "AlarmStateHolder"),
                row("SelectColumn", "QUERYID", queryId, "TABLEALIAS", "Resources", "COLUMNNAME", "RESOURCEID", "COLUMNINDEX", 1),
                row("SelectColumn", "QUERYID", queryId, "TABLEALIAS", "Resources", "COLUMNNAME", "DISPLAYTYPE", "COLUMNINDEX", 2),
                row("SelectColumn", "QUERYID", queryId, "TABLEALIAS", "AlarmStateHolder", "COLUMNNAME", "RESOURCEID", "COLUMNINDEX", 3),
                row("SelectColumn", "QUERYID", queryId, "TABLEALIAS", "AlarmStateHolder", "COLUMNNAME", "ALARMSTATUS", "COLUMNINDEX", 4),
                row("JoinTable", "QUERYID", queryId, "TABLEALIAS", "AlarmStateHolder", "BASETABLEALIAS", "Resources", "JOINTYPE", 2),
                row("JoinColumns", "QUERYID", queryId, "TABLEALIAS", "AlarmStateHolder", "COLUMNINDEX", 1,
                        "BASECOLUMN", "RESOURCEID", "REFERENCEDCOLUMN", "RESOURCEID"),
                row("Criteria", "QUERYID", queryId, "CRITERIAID", 1L),
                row("RelationalCriteria", "QUERYID", queryId, "CRITERIAID", 1L, "RELCRITERIAID", 1L, "TABLEALIAS", "Resources",
                        "COLUMNNAME", "DISPLAYTYPE", "COMPARATOR", 0, "VALUE", displayType),
                row("WorkFlowDefinition", "ENGINENAME", "topology", "WORKFLOWNAME", action, "CLASSNAME", RecordingAction.class.getName()));
        // The ManagementActionList row is returned, not stored. The caller can then store several
        // actions in one add, as the second test does, or store one before the service starts, as
        // start() does.
        return row("ManagementActionList", "MACTIONNAME", action, "SELECTQUERYID", queryId, "ISSYNC", sync);
    }

    static long addResource(String displayType) throws Exception {
        DataObject dobj = ModelingUtil.getDefaultDataObject("Resources");
        dobj.set("Resources", "DISPLAYTYPE", displayType);
        return (Long) bean.addResource(dobj).getFirstValue("Resources", "RESOURCEID");
    }

    /** The run of the action, waited for, taken off the list. */
    static Object[] run(String action) throws Exception {
        // Polls up to 100 times with 50 ms sleeps, about five seconds, so a test that expects no
        // run always waits that long for the null.
        for (int i = 0; i < 100; i++) {
            // Iterating a synchronized list needs its lock held by hand. The lock also keeps
            // RecordingAction from adding while the scan runs.
            synchronized (runs) {
                for (Object[] run : runs) {
                    if (run[0].equals(action)) {
                        // Removing inside the for-each is allowed here only because the method
                        // returns at once, so the iterator never moves on after the change.
                        runs.remove(run);
                        return run;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @BeforeAll
    static void start() throws Exception {
        bean = new TopoBean();
        bean.initialize(null);
        persistence = (Persistence) BeanUtil.lookup("Persistence");
        // The sync action is stored before the service is created and started, so the service must
        // find it at start time rather than through a change notification.
        add(addAction(101L, "syncAction", "MafSync", true));
        service = new MafService();
        service.create(null);
        service.start();
    }

    @Test
    @Order(1)
    void aSyncActionRunsOnAddUpdateAndDelete() throws Exception {
        long id = addResource("MafSync");
        Object[] added = run("syncAction");
        assertEquals("Add", added[1]);
        assertEquals(id, ((DataObject) added[2]).getFirstValue("Resources", "RESOURCEID"));

        DataObject alarm = persistence.get("AlarmStateHolder", row("Resources", "RESOURCEID", id));
        alarm.set("AlarmStateHolder", "ALARMSTATUS", 4);
        // Only AlarmStateHolder changes here. The update run's INPUTDO then holds just that one
        // operation, whose row carries the new ALARMSTATUS of 4.
        persistence.update(alarm);
        Object[] updated = run("syncAction");
        assertEquals("Update", updated[1]);
        DataObject input = (DataObject) updated[2];
        assertEquals(1, input.getOperations().size());
        ActionInfo change = (ActionInfo) input.getOperations().get(0);
        assertEquals(2, change.getOperation());
        assertEquals("AlarmStateHolder", change.getValue().getTableName());
        assertEquals(4, change.getValue().get("ALARMSTATUS"));

        bean.deleteResource(row("Resources", "RESOURCEID", id));
        Object[] deleted = run("syncAction");
        assertEquals("Delete", deleted[1]);
        assertEquals(id, ((DataObject) deleted[2]).getFirstValue("Resources", "RESOURCEID"));
    }

    @Test
    @Order(2)
    void actionsAddedTogetherWhileRunningRunAsyncAndStopWhenDeletedTogether() throws Exception {
        // Both async actions are stored in one add while the service is running, so the service
        // has to take up new ManagementActionList rows at run time.
        add(addAction(102L, "asyncAction", "MafAsync", false), addAction(103L, "asyncAction2", "MafAsync", false));
        SelectQueryNotification async = (SelectQueryNotification) BeanUtil.lookup("selectquerynotification");
        assertNotNull(async.getSelectQuery("asyncAction", "ASYNCMANAGEMENTACTIONS"));
        long id = addResource("MafAsync");
        Object[] added = run("asyncAction");
        assertEquals("Add", added[1]);
        assertEquals(id, ((DataObject) added[2]).getFirstValue("Resources", "RESOURCEID"));
        assertNotNull(run("asyncAction2"));

        // Both async actions are deleted in one call by matching ISSYNC false, and syncAction
        // stays.
        persistence.delete(new Criteria(new Column("ManagementActionList", "ISSYNC"), false, 0));
        addResource("MafAsync");
        // After the sleep, run() waits its full five seconds for asyncAction. Runs must then be
        // empty, which shows asyncAction2 did not fire either.
        Thread.sleep(300);
        assertEquals(null, run("asyncAction"));
        assertEquals(0, runs.size());
    }

    @Test
    @Order(3)
    void testNetworkMSFlipsTheContactState() throws Exception {
        DataObject network = ModelingUtil.getDefaultDataObject("IPNetwork");
        long id = (Long) bean.addResource(network).getFirstValue("Resources", "RESOURCEID");
        // Each call flips CONTACTSTATE: a fresh IPNetwork reads FALSE after the first call and
        // TRUE after the second.
        service.testNetworkMS(id);
        assertEquals(Boolean.FALSE, persistence.get("ContactStateHolder", row("Resources", "RESOURCEID", id)).getFirstValue("ContactStateHolder", "CONTACTSTATE"));
        service.testNetworkMS(id);
        assertEquals(Boolean.TRUE, persistence.get("ContactStateHolder", row("Resources", "RESOURCEID", id)).getFirstValue("ContactStateHolder", "CONTACTSTATE"));
    }

    @Test
    @Order(4)
    void aTopicListenerGetsWhatIsPublished() throws Exception {
        List received = new ArrayList();
        TopicNotificationListener listener = new TopicNotificationListener();
        listener.setNotificationSourceName(StatusPublisher.STATUS_TOPIC);
        listener.setMessageListener(received::add);
        listener.start();
        long id = addResource("Node");
        DataObject infos = new WritableDataObject();
        // VALUE is the string 2, but the published DataObject carries ALARMSTATUS as the number 2,
        // so updateStatus converts the value to the column's type.
        infos.addRow(row("StatusInfo", "RESOURCEID", id, "TABLENAME", "AlarmStateHolder", "COLUMNNAME", "ALARMSTATUS", "VALUE", "2"));
        bean.updateStatus(infos);
        assertEquals(2, ((DataObject) received.get(0)).getFirstValue("AlarmStateHolder", "ALARMSTATUS"));
    }

    @Test
    @Order(5)
    void stopClosesTheListenersAndTheStopServiceListenersAndStartRunsEachActionOnce() throws Exception {
        List closed = new ArrayList();
        MafService.addStopServiceListener(() -> closed.add("closed"));
        service.stop();
        assertEquals(1, closed.size());
        addResource("MafSync");
        // With the service stopped, adding a MafSync resource must not run syncAction, and run()
        // waits out its full poll before returning null.
        assertEquals(null, run("syncAction"));

        service.start();
        addResource("MafSync");
        // The action is sync, so it has already run when addResource returns. Exactly one run
        // shows that the restart registered the action only once.
        assertEquals(1, runs.size());
        service.stop();
    }
}
