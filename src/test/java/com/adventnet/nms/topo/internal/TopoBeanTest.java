/*
 * Checks TopoBean directly against persistence. Resources are added through the bean, while
 * containment trees, group membership and config rows are written straight into persistence. The
 * tests then check what the bean stores, reads, computes, refuses and locks. Helpers build key
 * rows holding only RESOURCEID, read one stored column and store (child, parent) containment
 * pairs. The bean and persistence are created once and shared, and most tests leave their rows
 * behind, so each test makes its own fresh resources. Lock checks capture the FOR UPDATE
 * statements that the RelationalAPI logger records.
 */
package com.adventnet.nms.topo.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.nms.TestRows;
import com.adventnet.nms.discovery.PersistenceUtil;
import com.adventnet.nms.topo.TopoException;
import com.adventnet.nms.topo.discovery.util.ModelingUtil;
import com.adventnet.nms.topo.spgn.internal.StatusPublisher;
import com.adventnet.nms.topo.spgn.model.StatusPropagateCriteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.WorkFlow;
import com.adventnet.workengine.message.WorkFlowMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TopoBeanTest {

    static TopoBean bean;
    static Persistence persistence;

    @BeforeAll
    static void initialize() throws Exception {
        bean = new TopoBean();
        bean.initialize(null);
        persistence = (Persistence) BeanUtil.lookup("Persistence");
    }

    /**
     * The key row holds only RESOURCEID. It serves both for Resources lookups and as a row of
     * another table added to a DataObject.
     */
    static Row key(String table, long id) {
        Row key = new Row(table);
        key.set("RESOURCEID", id);
        return key;
    }

    /**
     * The Resources key selects the resource, and the named table is read from the result. When
     * that table has no row, the value is null, which the delete test relies on.
     */
    static Object stored(String table, long id, String column) throws Exception {
        return persistence.get(table, key("Resources", id)).getFirstValue(table, column);
    }

    /** Adds a resource of the personality through TopoBean; its id. */
    static long add(String personality, String displayType) throws Exception {
        DataObject dobj = ModelingUtil.getDefaultDataObject(personality);
        dobj.set("Resources", "DISPLAYTYPE", displayType);
        return (Long) bean.addResource(dobj).getFirstValue("Resources", "RESOURCEID");
    }

    /** Stores (child, parent) pairs in the ComponentContainment tree. */
    static void contain(long... childParentPairs) throws Exception {
        DataObject dobj = new WritableDataObject();
        // Walks the array two values at a time, so contain(child, parent, parent, grandParent)
        // writes two BaseTopoTreeNode rows. An odd length throws ArrayIndexOutOfBoundsException at
        // i + 1.
        for (int i = 0; i < childParentPairs.length; i += 2) {
            Row node = key("BaseTopoTreeNode", childParentPairs[i]);
            node.set("CONTAINERNAME", "ComponentContainment");
            node.set("PARENTID", childParentPairs[i + 1]);
            dobj.addRow(node);
        }
        // Written in one add through persistence, without going through TopoBean.
        persistence.add(dobj);
    }

    static void store(String table, Object... columnValues) throws Exception {
        TestRows.add(TestRows.row(table, columnValues));
    }

    @Test
    void addsReadsAndDeletesANetworkElement() throws Exception {
        DataObject dobj = new WritableDataObject();
        // The id is given, so addResource derives RESOURCENAME from it as the string 500001 and
        // fills CREATIONTIME with a Long.
        Row resource = key("Resources", 500001L);
        resource.set("DISPLAYTYPE", "NetworkElement");
        dobj.addRow(resource);
        dobj.addRow(key("NetworkElement", 500001L));
        dobj.addRow(key("ManagedResource", 500001L));
        dobj.set("NetworkElement", "NETWORKELEMENTNAME", "ne-one");
        bean.addResource(dobj);

        assertEquals("500001", stored("Resources", 500001L, "RESOURCENAME"));
        assertTrue(stored("Resources", 500001L, "CREATIONTIME") instanceof Long);
        assertEquals("ne-one", stored("NetworkElement", 500001L, "NETWORKELEMENTNAME"));
        assertTrue(bean.getResource(key("Resources", 500001L)).containsTable("Resources"));
        assertTrue(bean.isResourcePresent(key("Resources", 500001L)));

        // Deleting the resource also removes its NetworkElement row, so that column reads back
        // null.
        bean.deleteResource(key("Resources", 500001L));
        assertFalse(persistence.get("Resources", key("Resources", 500001L)).containsTable("Resources"));
        assertNull(stored("NetworkElement", 500001L, "NETWORKELEMENTNAME"));
        assertFalse(bean.isResourcePresent(key("Resources", 500001L)));
    }

    @Test
    void addsInANewTransactionWithDefaultsAndAsGiven() throws Exception {
        DataObject filled = bean.addResourceInNewTransaction(ModelingUtil.getDefaultDataObject("Resources"));
        long id = (Long) filled.getFirstValue("Resources", "RESOURCEID");
        assertEquals(String.valueOf(id), stored("Resources", id, "RESOURCENAME"));

        // addDOInNewTransaction stores the DataObject as given: the resource exists, but
        // RESOURCENAME and CREATIONTIME stay null. addResourceInNewTransaction, above, names the
        // resource after its id.
        DataObject given = bean.addDOInNewTransaction(ModelingUtil.getDefaultDataObject("Resources"));
        long givenId = (Long) given.getFirstValue("Resources", "RESOURCEID");
        assertTrue(bean.isResourcePresent(key("Resources", givenId)));
        assertNull(stored("Resources", givenId, "RESOURCENAME"));
        assertNull(stored("Resources", givenId, "CREATIONTIME"));
    }

    @Test
    void readsResourcesByKeysQueryAndAll() throws Exception {
        long first = add("Resources", "Node");
        long second = add("Resources", "Node");
        DataObject byKeys = bean.getResources(Arrays.asList(key("Resources", first), key("Resources", second)));
        assertEquals(2, count(byKeys, "Resources"));

        SelectQuery query = new SelectQueryImpl(new Table("Resources"));
        query.addSelectColumn(new Column("Resources", "*"));
        query.setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), new long[]{second}, 8));
        assertEquals(second, bean.getResources(query).getFirstValue("Resources", "RESOURCEID"));

        // getAllGroups includes these plain Node resources. Both keys are looked up rather than
        // the rows counted, because resources from other tests are present too.
        DataObject all = bean.getAllGroups();
        assertTrue(all.findRow(key("Resources", first)) != null && all.findRow(key("Resources", second)) != null);
    }

    static int count(DataObject dobj, String table) throws Exception {
        int n = 0;
        // it.next() sits in the update clause, so each row is counted without being read.
        for (java.util.Iterator it = dobj.getRows(table); it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }

    @Test
    void readsTheElementsInterfacesAndComponentsOfANetwork() throws Exception {
        DataObject ne = PersistenceUtil.addNetworkElement("127.0.6.1");
        String neName = (String) ne.getFirstValue("NetworkElement", "NETWORKELEMENTNAME");

        DataObject elements = bean.getNetworkElements("127.0.6.0");
        assertEquals(ne.getFirstValue("NetworkElement", "RESOURCEID"), elements.getFirstValue("NetworkElement", "RESOURCEID"));
        assertTrue(elements.containsTable("NENetwork"));
        assertEquals("127.0.6.1", bean.getNEInterfaces("127.0.6.0").getFirstValue("NEInterface", "INTERFACENAME"));
        assertEquals("IF_127.0.6.1", bean.getNEComponents(neName).getFirstValue("Resources", "RESOURCENAME"));
        // A null network is rejected with TopoException.
        assertThrows(TopoException.class, () -> bean.getNetworkElements(null));
    }

    @Test
    void anUpdateKeepsTheAlarmStatusAndWritesTheRest() throws Exception {
        long id = add("Resources", "Node");
        DataObject dobj = bean.getResource(key("Resources", id));
        Row alarm = dobj.getFirstRow("AlarmStateHolder");
        // ALARMSTATUS 5 is set on the DataObject, but updateResource leaves the stored value at 0
        // while it writes the new RESOURCENAME.
        alarm.set("ALARMSTATUS", 5);
        dobj.updateRow(alarm);
        dobj.set("Resources", "RESOURCENAME", "renamed");
        bean.updateResource(dobj);
        assertEquals(0, stored("AlarmStateHolder", id, "ALARMSTATUS"));
        assertEquals("renamed", stored("Resources", id, "RESOURCENAME"));
    }

    @Test
    void anUpdateOfManagedGoesThroughSetContactState() throws Exception {
        long id = add("Resources", "Node");
        DataObject dobj = bean.getResource(key("Resources", id));
        Row managed = dobj.getFirstRow("ManagedStateHolder");
        managed.set("MANAGED", Boolean.FALSE);
        dobj.updateRow(managed);
        bean.updateResourceInNewTransaction(dobj);
        assertEquals(Boolean.FALSE, stored("ManagedStateHolder", id, "MANAGED"));
        assertFalse(bean.isManaged(key("Resources", id)));
    }

    @Test
    void updatesStatusInTheColumnsTypesAndPublishesIt() throws Exception {
        long id = add("Resources", "Node");
        List published = new ArrayList();
        Messenger.subscribe(StatusPublisher.STATUS_TOPIC, published::add, true, null);
        DataObject infos = new WritableDataObject();
        // StatusInfo values are strings, which updateStatus converts to the column types: "3"
        // reads back as the number 3 and "false" as Boolean.FALSE.
        infos.addRow(statusInfo(id, "AlarmStateHolder", "ALARMSTATUS", "3"));
        infos.addRow(statusInfo(id, "ManagedStateHolder", "MANAGED", "false"));
        bean.updateStatus(infos);
        assertEquals(3, stored("AlarmStateHolder", id, "ALARMSTATUS"));
        assertEquals(Boolean.FALSE, stored("ManagedStateHolder", id, "MANAGED"));
        // The most recent message received on the status topic is the one checked.
        DataObject message = (DataObject) published.get(published.size() - 1);
        assertEquals(3, message.getFirstValue("AlarmStateHolder", "ALARMSTATUS"));
    }

    static Row statusInfo(long id, String table, String column, String value) {
        Row row = new Row("StatusInfo");
        row.set("RESOURCEID", id);
        row.set("TABLENAME", table);
        row.set("COLUMNNAME", column);
        row.set("VALUE", value);
        return row;
    }

    @Test
    void aResourceIsManagedOnlyWhenItsContainersAre() throws Exception {
        long parent = add("Resources", "Shelf");
        long child = add("Resources", "Card");
        // isManaged for the child follows the parent's MANAGED value: true, then false after
        // setContactState(false) on the parent, then true again.
        contain(child, parent);
        assertTrue(bean.isManaged(key("Resources", child)));
        bean.setContactState(key("Resources", parent), false);
        assertEquals(Boolean.FALSE, stored("ManagedStateHolder", parent, "MANAGED"));
        assertFalse(bean.isManaged(key("Resources", child)));
        bean.setContactState(key("Resources", parent), true);
        assertTrue(bean.isManaged(key("Resources", child)));
    }

    /**
     * These criteria name the single id in neighbour whatever row is given. The test sets
     * neighbour before it stores the criteria.
     */
    public static class Neighbours implements StatusPropagateCriteria {
        static long neighbour;

        public List getIDsToPropagate(Row row) {
            return Collections.singletonList(neighbour);
        }
    }

    @Test
    void theReflectedStatusIsTheHighestOfContainersGroupsAndCriteria() throws Exception {
        long grandParent = add("Resources", "Rack");
        long parent = add("Resources", "Shelf");
        long child = add("Resources", "Card");
        // Two containment levels: child under parent, and parent under grandParent.
        contain(child, parent, parent, grandParent);
        setAlarm(grandParent, 2);
        setAlarm(parent, 1);
        // Trace: parent has 1 and grandParent has 2, so the highest over all containers, not just
        // the direct one, is 2.
        assertEquals(2, bean.getReflectedStatus(key("Resources", child)));

        long group = add("Resources", "Group");
        // A GroupMetaData row whose COLUMNVALUE is the group's id puts the child in that group.
        // The group's 3 then beats the containers' 2.
        store("GroupMetaData", "GROUPNAME", "g" + group, "RESOURCEID", child, "COLUMNVALUE", String.valueOf(group));
        setAlarm(group, 3);
        assertEquals(3, bean.getReflectedStatus(key("Resources", child)));

        Neighbours.neighbour = add("Resources", "Card");
        setAlarm(Neighbours.neighbour, 4);
        store("StatusPropagateCriteria", "SPCNAME", "neighbours", "SPCCLASSNAME", Neighbours.class.getName());
        DataObject alarm = persistence.get("AlarmStateHolder", key("Resources", child));
        // Naming the criteria in the child's AlarmStateHolder row brings in the neighbour's 4, now
        // the highest.
        alarm.set("AlarmStateHolder", "StatusPropagateCriteria", "neighbours");
        persistence.update(alarm);
        assertEquals(4, bean.getReflectedStatus(key("Resources", child)));

        // An id with no resource throws TopoException.
        assertThrows(TopoException.class, () -> bean.getReflectedStatus(key("Resources", 987654321L)));
    }

    /**
     * ALARMSTATUS is written through persistence, because updateResource keeps the stored alarm
     * status, as the update test shows.
     */
    static void setAlarm(long id, int status) throws Exception {
        DataObject dobj = persistence.get("AlarmStateHolder", key("Resources", id));
        dobj.set("AlarmStateHolder", "ALARMSTATUS", status);
        persistence.update(dobj);
    }

    @Test
    void deletesResourcesByListAndCriteria() throws Exception {
        long first = add("Resources", "Node");
        long second = add("Resources", "Node");
        long third = add("Resources", "Node");
        bean.deleteResources(Arrays.asList(key("Resources", first), key("Resources", second)));
        assertFalse(bean.isResourcePresent(key("Resources", first)) || bean.isResourcePresent(key("Resources", second)));
        // The criteria form deletes every resource that matches, here only the third id.
        bean.deleteResources(new Criteria(new Column("Resources", "RESOURCEID"), third, 0));
        assertFalse(bean.isResourcePresent(key("Resources", third)));
    }

    /**
     * A TopoFilter workflow that, on a DELETE operation, puts null in place of the Object entry.
     * TopoBean treats that as a refusal.
     */
    public static class RefusingFilter implements WorkFlow {
        public void execute(WorkFlowMessage message) {
            if ("DELETE".equals(message.getTemplateVariable("RefusingFilter", "TopoOperation"))) {
                message.getObjectStore().addObject("Object", null);
            }
        }
    }

    @Test
    void aFilterThatRefusesStopsTheWrite() throws Exception {
        long id = add("Resources", "Node");
        store("WorkFlowDefinition", "ENGINENAME", "discovery", "WORKFLOWNAME", "RefusingFilter",
                "WORKFLOWTYPE", "TopoFilter", "CLASSNAME", RefusingFilter.class.getName());
        try {
            // The refused delete throws TopoException and leaves the resource in place. The add
            // that follows still succeeds because the filter acts only on DELETE.
            assertThrows(TopoException.class, () -> bean.deleteResource(key("Resources", id)));
            assertTrue(bean.isResourcePresent(key("Resources", id)));
            add("Resources", "Node");
        } finally {
            // The filter definition is removed in finally so it cannot refuse deletes in tests
            // that run after this one.
            persistence.delete(new Criteria(new Column("WorkFlowDefinition", "WORKFLOWNAME"), "RefusingFilter", 0));
        }
    }

    /** The ids that SQL run with FOR UPDATE while the job ran. */
    static List locked(Runnable job) {
        List ids = new ArrayList();
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                // A record counts when its first parameter is SQL ending in FOR UPDATE. Its second
                // parameter is then read as the list of ids bound to that SQL.
                if (r.getParameters() != null && String.valueOf(r.getParameters()[0]).endsWith("FOR UPDATE")) {
                    ids.addAll((List) r.getParameters()[1]);
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger("com.adventnet.db.api.RelationalAPI");
        // FINE lets the statement records reach the handler. The handler is removed in finally,
        // but the logger level stays at FINE.
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        try {
            job.run();
        } finally {
            logger.removeHandler(handler);
        }
        return ids;
    }

    @Test
    void locksTheNearestConfiguredAncestorAndItsSubtree() throws Exception {
        long rack = add("Resources", "LockRack");
        long shelf = add("Resources", "Shelf");
        long port = add("NEInterface", "Port");
        long sibling = add("Resources", "Shelf");
        // Tree: shelf and sibling under rack, and port under shelf.
        contain(shelf, rack, port, shelf, sibling, rack);
        // NEInterface resources lock from their nearest ancestor whose display type is LockRack.
        store("TopoLockingConfig", "PERSONALITYNAME", "NEInterface", "LOCKPERSONALITY", "LockRack");

        List ids = locked(() -> call(() -> bean.lockResources(Collections.singletonList(key("Resources", port)))));
        // Locking the port climbs to rack and locks its whole subtree, so sibling is locked
        // although it is not on the port's path.
        assertTrue(ids.containsAll(Arrays.asList(rack, shelf, port, sibling)), ids.toString());

        long plain = add("Resources", "Node");
        List own = locked(() -> call(() -> assertTrue(bean.lockAndGetResource(key("Resources", plain)).containsTable("Resources"))));
        // A Node with no locking config locks exactly its own id and nothing else.
        assertEquals(Collections.singletonList(plain), own);
    }

    /**
     * Like Runnable but able to throw checked exceptions, so bean calls can be passed as lambdas.
     */
    interface Job {
        void run() throws Exception;
    }

    /**
     * Any checked exception is wrapped in IllegalStateException, so a failing bean call inside
     * locked still fails the test.
     */
    static void call(Job job) {
        try {
            job.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
