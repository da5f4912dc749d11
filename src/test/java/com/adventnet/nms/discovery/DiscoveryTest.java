/*
 * Exercises discovery end to end against a TopoBean that is initialized once for all tests. Each
 * test stores its own configuration rows with distinct address ids and 127.x loopback ranges, so
 * tests do not see each other's data. Scheduling is checked by capturing DiscoveryUtil's log
 * messages. Background discovery is checked by polling for an element's NEContext until it
 * appears. TCP discovery uses real listening sockets on 127.0.0.1.
 */
package com.adventnet.nms.discovery;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.nms.topo.TopoException;
import com.adventnet.nms.topo.discovery.util.DiscoveryUtil;
import com.adventnet.nms.topo.discovery.wf.network.task.NetworkDiscoveryStartTask;
import com.adventnet.nms.topo.internal.TopoBean;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import org.junit.jupiter.api.BeforeAll;

import static com.adventnet.nms.TestRows.add;
import static com.adventnet.nms.TestRows.row;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscoveryTest {

    static TopoBean bean;
    static Persistence persistence;
    /**
     * Filled by the log handler from whatever thread does the scheduling, so every access is
     * synchronized on it.
     */
    static final List<String> scheduleLog = new ArrayList<>();
    /**
     * Held in a static field because LogManager keeps loggers only weakly; without a strong
     * reference, the level and handler set below could be lost.
     */
    static final Logger discoveryLogger = Logger.getLogger(DiscoveryUtil.class.getName());

    @BeforeAll
    static void initialize() throws Exception {
        bean = new TopoBean();
        bean.initialize(null);
        persistence = (Persistence) BeanUtil.lookup("Persistence");
        // FINE lets the scheduling and unscheduling messages through.
        discoveryLogger.setLevel(Level.FINE);
        discoveryLogger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                synchronized (scheduleLog) {
                    // MessageFormat fills in the {0} placeholders as a formatter would, so
                    // assertions compare the final text. The task name is already a string, so
                    // 9001 is not rendered with a grouping separator.
                    scheduleLog.add(java.text.MessageFormat.format(r.getMessage(), r.getParameters()));
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }


    /** An address configuration of a network (configName to NetworkConfiguration) or an element (to NetworkElementConfiguration). */
    static Row configure(long addressId, boolean network, String configName, String ip, String mask, boolean onStartup,
                         String shallow, String deep) throws Exception {
        // The address row names a network configuration by NETWORKNAME and an element
        // configuration by NENAME.
        Row address = row("AddressConfiguration", "ADDRESSID", addressId, network ? "NETWORKNAME" : "NENAME", configName,
                "DISCOVER_ON_STARTUP", onStartup);
        // Only the network configuration points back at ADDRESSID.
        Row config = network ? row("NetworkConfiguration", "NAME", configName, "ADDRESSID", addressId)
                : row("NetworkElementConfiguration", "NAME", configName);
        // A null schedule argument stores null, leaving that schedule unset.
        config.set("SHALLOWDISCOVERYSCHEDULE", shallow);
        config.set("DEEPDISCOVERYSCHEDULE", deep);
        // The three rows are stored together in one add.
        add(address, row("Ipv4AddressConfiguration", "ADDRESSID", addressId, "IPADDRESS", ip, "NETMASK", mask), config);
        return address;
    }

    static Row neContext(String address) throws Exception {
        // Null until the address has an element, which waitFor relies on while discovery runs in
        // the background.
        DataObject ne = PersistenceUtil.getDiscoveredDO(address);
        return ne == null ? null : persistence.get("NEContext", row("NEContext", "NETWORKELEMENTID",
                ne.getFirstValue("NetworkElement", "RESOURCEID"))).getFirstRow("NEContext");
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 100 ms, about 20 seconds, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /** Whether the line was logged; it is taken off the log. */
    static boolean logged(String line) {
        synchronized (scheduleLog) {
            // List.remove takes out one occurrence, so a line logged twice must be checked twice,
            // as the stop test does.
            return scheduleLog.remove(line);
        }
    }

    @Test
    void discoversTheConfiguredNetworksAndElements() throws Exception {
        configure(7001, true, "net-7", "127.0.7.4", "255.255.255.252", true, "shallow-7", null);
        configure(7002, false, "ne-7", "127.0.7.9", "255.255.255.0", false, "shallow-7", null);
        // true starts only startup configurations, so the element configuration 7002 is left out
        // until the no-argument call.
        bean.startDiscovery(true);
        waitFor(() -> neContext("127.0.7.5") != null && neContext("127.0.7.6") != null);
        assertEquals("net-7", neContext("127.0.7.5").get("NETWORKCONFIGNAME"));
        assertEquals(1, persistence.get("Network", new com.adventnet.ds.query.Criteria(
                new com.adventnet.ds.query.Column("Network", "NETWORKNAME"), "127.0.7.4", 0)).getFirstValue("Network", "DISCOVERYSTATE"));
        // Not yet discovered, since its DISCOVER_ON_STARTUP is false.
        assertNull(neContext("127.0.7.9"));

        bean.startDiscovery();
        waitFor(() -> neContext("127.0.7.9") != null);
        assertEquals("ne-7", neContext("127.0.7.9").get("NECONFIGNAME"));
    }

    @Test
    void choosesRediscoveryThenShallowThenDeepSchedules() throws Exception {
        PersistenceUtil.addNetworkElement("127.0.8.2");
        bean.startNetworkElementDiscovery(configure(8001, false, "ne-8a", "127.0.8.1", "255.255.255.0", false, "shallow-8", null));
        // With both schedules set, the shallow one is used, with mode 10.
        bean.startNetworkElementDiscovery(configure(8002, false, "ne-8b", "127.0.18.1", "255.255.255.0", false, "shallow-8", "deep-8"));
        // With only a deep schedule set, it is used with mode 11.
        bean.startNetworkElementDiscovery(configure(8003, false, "ne-8c", "127.0.28.1", "255.255.255.0", false, null, "deep-8"));
        assertTrue(logged("Scheduling Discovery-8001 on NetworkDiscoverySchedule with mode 12"), scheduleLog.toString());
        assertTrue(logged("Scheduling Discovery-8002 on shallow-8 with mode 10"));
        assertTrue(logged("Scheduling Discovery-8003 on deep-8 with mode 11"));
        Row none = configure(8004, false, "ne-8d", "127.0.38.1", "255.255.255.0", false, null, null);
        // With neither schedule set, startNetworkElementDiscovery throws TopoException.
        assertThrows(TopoException.class, () -> bean.startNetworkElementDiscovery(none));
        // The configuration 8001 is still discovered on its schedule.
        waitFor(() -> neContext("127.0.8.1") != null);
    }

    @Test
    void startsAndStopsTheScheduleOfANetwork() throws Exception {
        Row address = configure(9001, true, "net-9", "127.0.9.4", "255.255.255.252", false, "shallow-9", null);
        // The network is modeled and added before scheduling, so run can find it by NETWORKNAME.
        bean.addResource(NetworkDiscoveryStartTask.modelNetwork(DiscoveryUtil.getIPv4AddressConfiguration(9001L)));
        bean.startDiscovery(address);
        assertTrue(logged("Scheduling Discovery-9001 on shallow-9 with mode 10"));
        waitFor(() -> neContext("127.0.9.5") != null);
        // getNetwork only reads IPADDRESS, so a bare row is enough.
        Long networkId = (Long) DiscoveryUtil.getNetwork(row("Ipv4AddressConfiguration", "IPADDRESS", "127.0.9.4"))
                .getFirstValue("Network", "RESOURCEID");
        bean.stopNetworkDiscovery(networkId);
        // Stopping by network id unschedules Discovery-9001, which was scheduled.
        assertTrue(logged("Schedule Discovery-9001 stopped, scheduled before: true"));
        bean.startNetworkDiscovery(networkId);
        assertTrue(logged("Scheduling Discovery-9001 on shallow-9 with mode 10"));
        // stopDiscovery unschedules it again after the restart; the second call finds nothing and
        // logs false.
        bean.stopDiscovery();
        assertTrue(logged("Schedule Discovery-9001 stopped, scheduled before: true"));
        bean.stopDiscovery();
        assertTrue(logged("Schedule Discovery-9001 stopped, scheduled before: false"));
    }

    @Test
    void rediscoversAnElementFromItsContext() throws Exception {
        bean.startNetworkElementDiscovery(configure(10001, false, "ne-10", "127.0.10.1", "255.255.255.0", false, "shallow-10", null));
        waitFor(() -> neContext("127.0.10.1") != null);
        DataObject ne = PersistenceUtil.getDiscoveredDO("127.0.10.1");
        // The element is changed to Router so that the rediscovery below can be seen resetting it.
        ne.set("Resources", "DISPLAYTYPE", "Router");
        persistence.update(ne);
        long neId = (Long) ne.getFirstValue("NetworkElement", "RESOURCEID");
        bean.startNetworkElementDiscovery(neId);
        // Rediscovery by resource id rewrites the element, bringing DISPLAYTYPE back to Unknown.
        assertEquals("Unknown", PersistenceUtil.getDiscoveredDO("127.0.10.1").getFirstValue("Resources", "DISPLAYTYPE"));
        Object networkId = persistence.get("NENetwork", row("NENetwork", "RESOURCEID", neId)).getFirstValue("NENetwork", "NETWORKID");
        // The rewritten NEContext keeps the element's NETWORKID and its configuration name.
        assertEquals(networkId, neContext("127.0.10.1").get("NETWORKID"));
        assertEquals("ne-10", neContext("127.0.10.1").get("NECONFIGNAME"));
    }

    static int services(long neId, int port) throws Exception {
        DataObject dobj = persistence.get("InetService", new com.adventnet.ds.query.Criteria(
                new com.adventnet.ds.query.Column("InetService", "PORT"), port, 0));
        int n = 0;
        for (java.util.Iterator it = dobj.getRows("InetService"); it.hasNext(); ) {
            Row service = (Row) it.next();
            // The == unboxes the Long, so it compares numbers, not references.
            n += neId == (Long) persistence.get("NEComponent", service).getFirstValue("NEComponent", "NETWORKELEMENTID") ? 1 : 0;
        }
        return n;
    }

    @Test
    void discoversTcpServicesOfAnElement() throws Exception {
        long neId = (Long) PersistenceUtil.addNetworkElement("127.0.0.1").getFirstValue("NetworkElement", "RESOURCEID");
        // Port 0 picks a free port; both sockets stay open for the whole test, so connections to
        // them succeed.
        try (ServerSocket web = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
             ServerSocket mail = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            // One DiscoveryConfiguration goes through a mapper and one through a data retrieval
            // relation, both TCP, so the two services reach discovery by different configuration
            // paths.
            add(row("DiscoveryMapperConfiguration", "MAPPERID", 11L, "RESOURCETYPE", "InetService", "PROTOCOL", "TCP"),
                    row("DiscoveryConfiguration", "NAME", "by-mapper", "MAPPERID", 11L),
                    row("DataRetrievalRelation", "DATARETRIEVALGROUPID", 12L, "DATARETRIEVALID", 1L, "PROTOCOL", "TCP"),
                    row("DiscoveryConfiguration", "NAME", "by-relation", "DATARETRIEVALGROUPID", 12L));
            Row webConfig = row("ServiceConfiguration", "SERVICENAME", "web", "PORT", web.getLocalPort(), "DISCOVERYCONFIGNAME", "by-mapper");
            Row mailConfig = row("ServiceConfiguration", "SERVICENAME", "mail", "PORT", mail.getLocalPort(), "DISCOVERYCONFIGNAME", "by-relation");
            add(webConfig, mailConfig);

            bean.discover(neId, webConfig);
            bean.discover(neId, mailConfig);
            // Discovering web a second time must not add a second component.
            bean.discover(neId, webConfig);
            assertEquals(1, services(neId, web.getLocalPort()));
            assertEquals(1, services(neId, mail.getLocalPort()));

            HashMap props = new HashMap();
            props.put("Personality", "InetService");
            props.put("Protocol", "TCP");
            props.put("Operation", "Delete");
            // The Index map carries PORT as an Integer, which DiscoverComponent parses through
            // toString.
            props.put("Index", new HashMap(java.util.Collections.singletonMap("PORT", web.getLocalPort())));
            bean.discoverComponent(neId, props);
            assertEquals(0, services(neId, web.getLocalPort()));

            props.put("Operation", "Add");
            // With a ConnectionList, the address given is tried directly.
            props.put("ConnectionList", Arrays.asList("127.0.0.1"));
            bean.discoverComponent(neId, props);
            assertEquals(1, services(neId, web.getLocalPort()));

            props.put("Protocol", "SNMP");
            // A protocol other than TCP is refused.
            assertThrows(TopoException.class, () -> bean.discoverComponent(neId, props));
        }
    }

    @Test
    void aClosedPortGivesNoComponent() throws Exception {
        long neId = (Long) PersistenceUtil.addNetworkElement("127.0.11.1").getFirstValue("NetworkElement", "RESOURCEID");
        int port;
        // The port is closed again before use, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HashMap props = new HashMap();
        props.put("Personality", "InetService");
        props.put("Protocol", "TCP");
        // No Operation is set, which is not "Delete", so this takes the add path and finds no
        // answer.
        props.put("Index", new HashMap(java.util.Collections.singletonMap("PORT", port)));
        bean.discoverComponent(neId, props);
        assertEquals(0, services(neId, port));
    }

    @Test
    void addsNetworksAndElementsOnceAndAsksTheListener() throws Exception {
        Long network = PersistenceUtil.checkAndAddNetwork("127.0.12.1");
        // Two addresses in the same network give the same network id, with no second Network row.
        assertEquals(network, PersistenceUtil.checkAndAddNetwork("127.0.12.200"));
        assertEquals("127.0.12.0", PersistenceUtil.getObjects("Network", "RESOURCEID", network).getFirstValue("Network", "NETWORKNAME"));

        WrapperBoolean added = new WrapperBoolean();
        // The refusing listener makes addNetworkElement return null and set added.value to false.
        assertNull(PersistenceUtil.addNetworkElement("127.0.12.1", added, (ip, id) -> false, 5L));
        assertFalse(added.value);
        assertNull(PersistenceUtil.getDiscoveredDO("127.0.12.1"));

        DataObject ne = PersistenceUtil.addNetworkElement("127.0.12.1", new WrapperBoolean(), (ip, id) -> true, 5L);
        assertEquals(network, persistence.get("NENetwork", ne.getFirstRow("NetworkElement")).getFirstValue("NENetwork", "NETWORKID"));
        ne.set("Resources", "DISPLAYTYPE", "Router");
        persistence.update(ne);
        // Adding an existing address returns the same element, and the DISPLAYTYPE change is reset
        // to Unknown.
        DataObject again = PersistenceUtil.addNetworkElement("127.0.12.1");
        assertEquals(ne.getFirstValue("NetworkElement", "RESOURCEID"), again.getFirstValue("NetworkElement", "RESOURCEID"));
        assertEquals("Unknown", PersistenceUtil.getDiscoveredDO("127.0.12.1").getFirstValue("Resources", "DISPLAYTYPE"));
    }
}
