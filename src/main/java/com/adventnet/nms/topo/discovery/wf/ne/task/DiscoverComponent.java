/*
 * Checks TCP services of a network element and records each one that answers as an InetService
 * component. Three entry points lead to the same steps. Each confirms the protocol is TCP, gets
 * the port, and skips the port if the element already has a component on it. Otherwise it tries to
 * connect to the element's addresses and adds the component on the first success. The first two
 * entry points take the port from a ServiceConfiguration row by service name; the third takes it
 * from an index map and can also delete.
 */
package com.adventnet.nms.topo.discovery.wf.ne.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.topo.TopoException;
import com.adventnet.nms.topo.discovery.util.DiscoveryUtil;
import com.adventnet.nms.topo.discovery.util.ModelingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discovers the components of a network element. Protocol "TCP" finds an InetService without an
 * agent on the device: the service answers when a connection to the element's address on its
 * PORT succeeds.
 */
public class DiscoverComponent {

    /**
     * Connect timeout in milliseconds for each address, so a silent element with three addresses
     * can take about six seconds.
     */
    private static final int TIMEOUT = 2000;
    private Logger logger = Logger.getLogger(DiscoverComponent.class.getName());

    /**
     * Discovers the service of a ServiceConfiguration with the protocol of the mapper.
     */
    public void startDiscovery(Long neId, DataObject mapperDO, String resourceType, boolean isMapper, String serviceName) throws Exception {
        // The protocol comes from the first DiscoveryMapperConfiguration row of the given
        // DataObject.
        String protocol = (String) mapperDO.getFirstValue("DiscoveryMapperConfiguration", "PROTOCOL");
        discoverService(neId, resourceType, protocol, serviceName);
    }

    /**
     * Discovers the service of a ServiceConfiguration with the protocol of the data retrieval relation.
     */
    public void startDiscovery(Long neId, Row relation, String resourceType, boolean isMapper, String serviceName) throws Exception {
        discoverService(neId, resourceType, (String) relation.get("PROTOCOL"), serviceName);
    }

    /**
     * Discovers the component of the personality that index names (its PORT), or removes it when
     * the operation is "Delete". The connection list, when given, holds the addresses to try.
     */
    public void startDiscovery(Long neId, String personality, String operation, String protocol, HashMap index, List connections) throws Exception {
        // Checked before anything else, so even a Delete with another protocol throws.
        checkProtocol(protocol);
        // Parsing through toString accepts PORT as an Integer or as text such as "8080"; a missing
        // PORT fails here.
        Integer port = new Integer(index.get("PORT").toString());
        Row existing = getComponent(neId, port);
        if ("Delete".equals(operation)) {
            if (existing != null) {
                // Deletes the Resources row found for the port; when none is found, a Delete does
                // nothing.
                DiscoveryUtil.getPersistence().delete(existing);
            }
            return;
        }
        // A given connection list replaces the element's interface addresses entirely.
        List addresses = connections != null ? connections : getAddresses(neId);
        // The existence check keeps repeated discovery from adding a second component on the same
        // port. For personality InetService and port 8080, the name is "InetService:8080".
        if (existing == null && answers(addresses, port.intValue())) {
            addComponent(neId, personality, personality + ":" + port, port);
        }
    }

    private void discoverService(Long neId, String resourceType, String protocol, String serviceName) throws Exception {
        checkProtocol(protocol);
        Row key = new Row("ServiceConfiguration");
        key.set("SERVICENAME", serviceName);
        // The port is read as an Integer, so the stored PORT column must map to Integer.
        Integer port = (Integer) DiscoveryUtil.getPersistence().get("ServiceConfiguration", key).getFirstValue("ServiceConfiguration", "PORT");
        if (port == null) {
            throw new TopoException("No PORT configured for the service " + serviceName);
        }
        if (getComponent(neId, port) == null && answers(getAddresses(neId), port.intValue())) {
            // Here the component's RESOURCENAME is the resourceType argument, and its personality
            // is always InetService.
            addComponent(neId, "InetService", resourceType, port);
        }
    }

    private void checkProtocol(String protocol) throws TopoException {
        if (!"TCP".equals(protocol)) {
            throw new TopoException("Components cannot be discovered with the protocol " + protocol);
        }
    }

    /**
     * Tries addresses in list order and stops at the first connection that succeeds; each failure
     * is logged at FINEST and the next address is tried. An empty list gives false.
     */
    private boolean answers(List addresses, int port) {
        for (int i = 0; i < addresses.size(); i++) {
            // The socket only connects and is closed at once by the try block; nothing is sent.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress((String) addresses.get(i), port), TIMEOUT);
                return true;
            } catch (Exception e) {
                logger.log(Level.FINEST, "No answer from {0}:{1}", new Object[]{addresses.get(i), new Integer(port)});
            }
        }
        return false;
    }

    private void addComponent(Long neId, String personality, String name, Integer port) throws Exception {
        // Fresh rows with a new RESOURCEID; the calls below need the personality to include the
        // Resources, NEComponent and InetService tables.
        DataObject dobj = ModelingUtil.getDefaultDataObject(personality);
        dobj.set("Resources", "RESOURCENAME", name);
        dobj.set("Resources", "DISPLAYTYPE", personality);
        // Milliseconds since the epoch.
        dobj.set("Resources", "CREATIONTIME", new Long(System.currentTimeMillis()));
        dobj.set("NEComponent", "NETWORKELEMENTID", neId);
        dobj.set("InetService", "PORT", port);
        DiscoveryUtil.getPersistence().add(dobj);
        logger.log(Level.FINE, "Component {0} added under the network element {1}", new Object[]{name, neId});
    }

    /**
     * The Resources row of the element's InetService on the port, or null.
     */
    private Row getComponent(Long neId, Integer port) throws Exception {
        String[] rId = {"RESOURCEID"};
        SelectQuery query = new SelectQueryImpl(new Table("InetService"));
        // Both joins match on RESOURCEID, tying the InetService row to the component and resource
        // rows of the same resource.
        query.addJoin(new Join("InetService", "NEComponent", rId, rId, 2));
        query.addJoin(new Join("InetService", "Resources", rId, rId, 2));
        query.addSelectColumn(new Column("Resources", "*"));
        // Filtering on element and port together lets the same port exist on different elements.
        query.setCriteria(new Criteria(new Column("NEComponent", "NETWORKELEMENTID"), neId, 0)
                .and(new Criteria(new Column("InetService", "PORT"), port, 0)));
        return DiscoveryUtil.getPersistence().get(query).getFirstRow("Resources");
    }

    /**
     * The addresses of the element's interfaces.
     */
    private List getAddresses(Long neId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NEComponent"));
        query.addJoin(new Join("NEComponent", "NEInterface", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2));
        // Interface rows point at their address through NEINTERFACEADDRESSID, which is matched to
        // ADDRESSID.
        query.addJoin(new Join("NEInterface", "IPv4Address", new String[]{"NEINTERFACEADDRESSID"}, new String[]{"ADDRESSID"}, 2));
        query.addSelectColumn(new Column("IPv4Address", "*"));
        query.setCriteria(new Criteria(new Column("NEComponent", "NETWORKELEMENTID"), neId, 0));
        List addresses = new ArrayList();
        Iterator it = DiscoveryUtil.getPersistence().get(query).getRows("IPv4Address");
        while (it.hasNext()) {
            addresses.add(((Row) it.next()).get("ADDRESS"));
        }
        return addresses;
    }
}
