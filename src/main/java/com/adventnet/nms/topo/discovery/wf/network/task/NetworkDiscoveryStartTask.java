/*
 * A scheduled job that discovers one address configuration. run reloads its
 * Ipv4AddressConfiguration by ADDRESSID and finds the stored network of that address. It then
 * builds the list of candidate addresses and probes each for reachability. Every address that
 * answers goes to startNetworkElementDiscovery, which adds the element and writes its NEContext.
 * The static helpers modelNetwork and getDiscoveredNEs need no task instance.
 */
package com.adventnet.nms.topo.discovery.wf.network.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.nms.discovery.HostAdditionListener;
import com.adventnet.nms.discovery.PersistenceUtil;
import com.adventnet.nms.discovery.WrapperBoolean;
import com.adventnet.nms.topo.TopoException;
import com.adventnet.nms.topo.discovery.util.DiscoveryUtil;
import com.adventnet.nms.topo.discovery.util.ModelingUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.protocol.ip.internal.IpUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled discovery of one address configuration: every host address of a network
 * configuration, or the address of a network element configuration. Each address that answers
 * becomes a network element.
 */
public class NetworkDiscoveryStartTask implements Runnable {

    /**
     * Reachability timeout in milliseconds per address, so a /24 of silent hosts can take about
     * 254 seconds per run.
     */
    private static final int TIMEOUT = 1000;
    private static Logger logger = Logger.getLogger(NetworkDiscoveryStartTask.class.getName());

    private Row config;
    private String scheduleName;
    private int mode;
    private Row addrConfig;

    public NetworkDiscoveryStartTask(Row config, String scheduleName, int mode, Row addrConfig) {
        this.config = config;
        this.scheduleName = scheduleName;
        this.mode = mode;
        this.addrConfig = addrConfig;
    }

    public void run() {
        Object[] logParams = {scheduleName, new Integer(mode), config};
        logger.log(Level.FINE, "Discovery {0} in mode {1} started for {2}", logParams);
        // Everything runs inside one catch, so a failure is logged and never reaches the
        // scheduler; it also ends the run, leaving later addresses unprobed.
        try {
            // Read anew on each run, so a changed IPADDRESS or NETMASK takes effect from the next
            // run.
            Row ipv4AddrConf = DiscoveryUtil.getIPv4AddressConfiguration((Long) addrConfig.get("ADDRESSID"));
            String ipAddress = (String) ipv4AddrConf.get("IPADDRESS");
            String netMask = (String) ipv4AddrConf.get("NETMASK");
            // The table of the configuration row decides whether the whole subnet or only the one
            // address is probed.
            boolean isNetwork = config.getTableName().equals("NetworkConfiguration");
            Row netAddr = new Row("Ipv4AddressConfiguration");
            // Only the network address goes into the lookup row, so the Network must be stored
            // under that name.
            netAddr.set("IPADDRESS", IpUtil.getNetAddr(ipAddress, netMask));
            Object networkId = DiscoveryUtil.getNetwork(netAddr).getFirstValue("Network", "RESOURCEID");
            List addresses = new ArrayList();
            if (isNetwork) {
                addresses = getHostAddresses(ipAddress, netMask);
            } else {
                addresses.add(ipAddress);
            }
            for (int i = 0; i < addresses.size(); i++) {
                String address = (String) addresses.get(i);
                if (!InetAddress.getByName(address).isReachable(TIMEOUT)) {
                    continue;
                }
                Row neContext = new Row("NEContext");
                neContext.set("NETWORKID", networkId);
                // Records which configuration found the element, in the column that matches its
                // kind.
                neContext.set(isNetwork ? "NETWORKCONFIGNAME" : "NECONFIGNAME", config.get("NAME"));
                // A new NEContext row is built for each address, since
                // startNetworkElementDiscovery sets its NETWORKELEMENTID.
                startNetworkElementDiscovery(neContext, address, null, mode, false, false, null, false);
            }
            logger.log(Level.FINE, "Discovery {0} done", scheduleName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Discovery " + scheduleName + " failed for " + addrConfig, e);
        }
    }

    /**
     * Every address of the network but its network and broadcast addresses.
     */
    private static List getHostAddresses(String ipAddress, String netMask) {
        long network = toLong(IpUtil.getNetAddr(ipAddress, netMask));
        long broadcast = network | (~toLong(netMask) & 0xFFFFFFFFL);
        List addresses = new ArrayList();
        // A /31 or /32 leaves no address strictly between network and broadcast, so the configured
        // address is probed alone and the loop below adds nothing.
        if (broadcast - network < 2) {
            addresses.add(ipAddress);
        }
        for (long host = network + 1; host < broadcast; host++) {
            addresses.add(((host >> 24) & 255) + "." + ((host >> 16) & 255) + "." + ((host >> 8) & 255) + "." + (host & 255));
        }
        return addresses;
    }

    private static long toLong(String address) {
        long value = 0;
        String[] parts = address.split("\\.");
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | Integer.parseInt(parts[i]);
        }
        return value;
    }

    /**
     * The IPNetwork named by the configuration's IPADDRESS, with its address and mask, not added.
     */
    public static DataObject modelNetwork(Row ipv4AddrConf) throws Exception {
        String address = (String) ipv4AddrConf.get("IPADDRESS");
        DataObject netDO = ModelingUtil.getDefaultDataObject("IPNetwork");
        netDO.set("Resources", "RESOURCENAME", address);
        netDO.set("Resources", "DISPLAYTYPE", "IPNetwork");
        netDO.set("Network", "NETWORKNAME", address);
        // Each getAddress call adds its own IPv4Address row to netDO, so the network and its mask
        // become two address rows linked by ADDRESSID.
        netDO.set("Network", "NETWORKADDRESSID", ModelingUtil.getAddress(netDO, address, null));
        netDO.set("IPNetwork", "SUBNETMASKID", ModelingUtil.getAddress(netDO, (String) ipv4AddrConf.get("NETMASK"), null));
        return netDO;
    }

    /**
     * The RESOURCEIDs of the network elements of the network.
     */
    public static List getDiscoveredNEs(Long networkId) throws TopoException, DataAccessException {
        DataObject dobj = DiscoveryUtil.getPersistence().get("NENetwork", new Criteria(new Column("NENetwork", "NETWORKID"), networkId, 0));
        List ids = new ArrayList();
        Iterator it = dobj.getRows("NENetwork");
        while (it.hasNext()) {
            ids.add(((Row) it.next()).get("RESOURCEID"));
        }
        return ids;
    }

    /**
     * Adds the network element of the address, unless the listener refuses it, and stores its
     * NEContext. Returns the element's Resources, ManagedResource and NetworkElement rows, or null
     * when it was refused.
     */
    public static DataObject startNetworkElementDiscovery(Row neContext, String address, HostAdditionListener hostAddListener,
            int mode, boolean firstFlag, boolean secondFlag, Boolean isDhcp, boolean thirdFlag) throws Exception {
        // The WrapperBoolean is created and dropped, so its result is not read here. A null result
        // means the element was refused, and no NEContext is written.
        DataObject neDO = PersistenceUtil.addNetworkElement(address, new WrapperBoolean(), hostAddListener, null);
        if (neDO == null) {
            return null;
        }
        neContext.set("NETWORKELEMENTID", neDO.getFirstValue("NetworkElement", "RESOURCEID"));
        Persistence persistence = DiscoveryUtil.getPersistence();
        // Looks for a stored NEContext matching the row. Updating it when found, instead of adding
        // another, keeps a rediscovered element to one context carrying the latest NETWORKID and
        // configuration name.
        DataObject stored = persistence.get("NEContext", neContext);
        if (stored.containsTable("NEContext")) {
            stored.updateRow(neContext);
            persistence.update(stored);
        } else {
            stored.addRow(neContext);
            persistence.add(stored);
        }
        Object[] logParams = {address, new Integer(mode), neContext};
        logger.log(Level.FINE, "Network element {0} discovered in mode {1}: {2}", logParams);
        return neDO;
    }
}
