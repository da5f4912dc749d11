/*
 * Looks up a persistence service once, when the class loads, and uses it to find or create network
 * and network-element records keyed by an IP address. checkAndAddNetwork works out the /24 network
 * for the address, queries Network by name, adds an IPNetwork data object if none exists, and
 * returns the network's resource id. addNetworkElement calls it first, then uses getDiscoveredDO
 * to check whether an element already has an interface named by that address. If one exists it is
 * updated; otherwise an optional listener may veto, or a NetworkElement with a merged IPInterface
 * is built and added. Every method goes through the shared static persistence field.
 */
package com.adventnet.nms.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.nms.topo.discovery.util.ModelingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.protocol.ip.internal.IpUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceUtil {
	/**
	 * Set once by the static block below and shared by every method here; if the lookup throws,
	 * the error is only logged and the field stays null.
	 */
	public static Persistence persistence = null;
	private static Logger log = Logger.getLogger(PersistenceUtil.class.getName());
	static {
		try {
			if (persistence == null) {
				persistence = (Persistence) BeanUtil
						.lookup("Persistence");
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE,ex.getMessage(),ex);

		}
	}

	public static DataObject getObjects(String tableName, String columnName, Object criteria)
	throws Exception
	{
		Column queryColumn = new Column(tableName, columnName);
		
		if(criteria != null) {
			Criteria queryCriteria = new Criteria(queryColumn, criteria, 0);		
			return persistence.get(tableName, queryCriteria);
		} else {
			return persistence.get(tableName, (Criteria)null);
		}
	}

	// Computes the network address for a /24 netmask and checks for that
	// network in our database.
	// Adds if required
	public static Long checkAndAddNetwork(String ipAddress) throws Exception {
		String netAddress = IpUtil.getNetAddr(ipAddress, "255.255.255.0");
		DataObject netDO = null;
		DataObject dobj = getObjects("Network", "NETWORKNAME", netAddress);
		// The returned data object lacks the Network table when no row has that name, so only then
		// is a new network built.
		if (!dobj.containsTable("Network")) {
			netDO = ModelingUtil.getDefaultDataObject("IPNetwork");
			// The key returned for each address is stored in NETWORKADDRESSID and SUBNETMASKID so
			// the network rows point at the address rows added to netDO.
			Object ipaddrKey = ModelingUtil.getAddress(netDO, netAddress, null);
			Object netmaskKey = ModelingUtil.getAddress(netDO, "255.255.255.0",
					null);

			netDO.set("Resources", "DISPLAYTYPE", "IPNetwork");
			netDO.set("Network", "NETWORKNAME", netAddress);
			netDO.set("Network", "NETWORKADDRESSID", ipaddrKey);
			netDO.set("Network", "DISCOVERYSTATE", new Integer(3));

			netDO.set("IPNetwork", "SUBNETMASKID", netmaskKey);
			netDO.set("Resources", "RESOURCENAME", netAddress);
			netDO.set("Resources", "CREATIONTIME", System.currentTimeMillis());

			// dobj is replaced with the added result so the RESOURCEID below is read from a
			// persisted object in both branches.
			dobj = persistence.add(netDO);
		}

		return (Long) dobj.getFirstValue("Network", "RESOURCEID");
	}

	// add the Discovered host
	// return - the data object of the network element
	public static DataObject addNetworkElement(String ipAddress) throws Exception {
		// With no listener, flag or discovery id, a host not already discovered is always added.
		return addNetworkElement(ipAddress, null, null,null);
	}

	public static DataObject addNetworkElement(String ipAddress, WrapperBoolean boolObj,
			HostAdditionListener hostAddListener, Long discoveryId) throws Exception 
	{
		// The network is ensured before anything else, so it exists even when the host is later
		// found or vetoed, and netid is ready for NENetwork and IPInterfaceNetwork.
		Long netid = checkAndAddNetwork(ipAddress);
		// If reverse lookup fails, getHostName returns the address text itself, so dnsname is
		// never empty for a valid address.
		String dnsname = InetAddress.getByName(ipAddress).getHostName();
		
		DataObject discoveredDO=getDiscoveredDO(ipAddress);
		// An already discovered element only has DISPLAYTYPE reset to "Unknown"; the listener is
		// not consulted and boolObj is left untouched.
		if(discoveredDO!=null)
		{
			discoveredDO.set("Resources", "DISPLAYTYPE", "Unknown");
			return persistence.update(discoveredDO);
		}
		
		// A veto writes false into boolObj, so callers that pass a listener must also pass a
		// non-null boolObj.
		if (hostAddListener != null && !hostAddListener.canAddHost(ipAddress,discoveryId)) {
			boolObj.value = false;
			return null;
		} 

		DataObject netelementDO = ModelingUtil
				.getDefaultDataObject("NetworkElement");
		netelementDO.set("Resources", "DISPLAYTYPE", "Unknown");
		// Read before the merge so NEComponent.NETWORKELEMENTID below takes this NetworkElement
		// row's RESOURCEID.
		Row neRow = netelementDO.getFirstRow("NetworkElement");
		Object ipaddrKey = ModelingUtil.getAddress(netelementDO, ipAddress,
				null);
		ModelingUtil.getAddress(netelementDO, "255.255.255.0", null);
		
		netelementDO.set("NetworkElement", "NETWORKELEMENTNAME", dnsname);

		netelementDO.set("Resources", "RESOURCENAME", dnsname);
		netelementDO.set("Resources", "CREATIONTIME", System
				.currentTimeMillis());

		netelementDO.set("NENetwork", "NETWORKID", netid);

		DataObject ipintDo = ModelingUtil.getDefaultDataObject("IPInterface");
		ipintDo.set("NEInterface", "INTERFACENAME", ipAddress);
		ipintDo.set("IPInterface", "DNSNAME", dnsname);
		ipintDo.set("Resources", "RESOURCENAME", "IF_" + ipAddress);
		ipintDo.set("Resources", "CREATIONTIME", System.currentTimeMillis());

		// Merging puts the interface rows into the element's data object so one add persists both.
		netelementDO.merge(ipintDo);

		netelementDO.set("NEComponent", "NETWORKELEMENTID", neRow
				.get("RESOURCEID"));
		netelementDO.set("NEInterface", "NEINTERFACEADDRESSID", ipaddrKey);
		netelementDO.set("IPInterfaceNetwork", "NETWORKID", netid);

		DataObject dobj = persistence.add(netelementDO);
		List tables = new ArrayList();
		tables.add("Resources");
		tables.add("ManagedResource");
		tables.add("NetworkElement");

		// The first NetworkElement row is re-read from the added result, and only its Resources,
		// ManagedResource and NetworkElement rows are returned.
		neRow = dobj.getFirstRow("NetworkElement");
		return dobj.getDataObject(tables, neRow);
	}
	
	
	
    public static DataObject getDiscoveredDO(String ipAddress) throws Exception
    {
      // Finds an element through its interface: NetworkElement joins NEComponent on
      // NETWORKELEMENTID, NEComponent joins NEInterface, and Resources and ManagedResource join on
      // RESOURCEID, filtered by INTERFACENAME equal to the address.
      Table baseTable = new Table("NetworkElement");
      SelectQuery query = new SelectQueryImpl(baseTable);

      Column col = new Column("NetworkElement", "*");
      query.addSelectColumn(col);

      col = new Column("NEComponent", "*");
      query.addSelectColumn(col);

      col = new Column("NEInterface", "*");
      query.addSelectColumn(col);

      col = new Column("Resources", "*");
      query.addSelectColumn(col);

      col = new Column("ManagedResource", "*");
      query.addSelectColumn(col);

      String[] ridCol = {"RESOURCEID"};
      String[] neidCol = {"NETWORKELEMENTID"};
      Join join = new Join("NetworkElement", "NEComponent", ridCol, neidCol, 2);
      query.addJoin(join);

      join = new Join("NEComponent", "NEInterface", ridCol, ridCol, 2);
      query.addJoin(join);

      join = new Join("NetworkElement", "Resources", ridCol, ridCol, 2);
      query.addJoin(join);

      join = new Join("Resources", "ManagedResource", ridCol, ridCol, 2);
      query.addJoin(join);

      col = new Column("NEInterface", "INTERFACENAME");
      Criteria crit =  new Criteria(col, ipAddress, 0);
      query.setCriteria(crit);

      DataObject dobj = persistence.get(query);

      // No matching interface yields null, which addNetworkElement treats as not yet discovered;
      // with several matches only the first NetworkElement row is used.
      if (dobj.containsTable("NEInterface")) {
        List tables = new ArrayList();
        tables.add("Resources");
        tables.add("ManagedResource");
        tables.add("NetworkElement");

        Row neRow = dobj.getFirstRow("NetworkElement");
        return dobj.getDataObject(tables, neRow);
      }
      else {
        return null;
      }
     
    }

}
