/*
 * Manages topology resources in persistence: it adds, reads, updates, deletes and locks them,
 * schedules network and network-element discovery, and works out a resource's reflected alarm
 * status and managed state from its ancestors. Add, update and delete first tag the message with
 * an operation number through Operation.addMessageProperty. They then pass the object through
 * every workflow of type TopoFilter, which may replace it, and a null result stops the write.
 * Locking looks up the resource's first dominant personality in TopoLockingConfig. It then either
 * locks Resources rows directly or locks the tree under the nearest matching ancestor. Starting
 * discovery reads AddressConfiguration joined to Ipv4AddressConfiguration, adds a Network resource
 * when none exists, and picks a schedule by whether elements have already been discovered.
 */
package com.adventnet.nms.topo.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.grouping.GroupingAPI;
import com.adventnet.grouping.GroupingException;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.bean.Initializable;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.nms.topo.ResourceContainment;
import com.adventnet.nms.topo.TopoAPI;
import com.adventnet.nms.topo.TopoException;
import com.adventnet.nms.topo.discovery.util.DiscoveryUtil;
import com.adventnet.nms.topo.discovery.wf.ne.task.DiscoverComponent;
import com.adventnet.nms.topo.discovery.wf.network.task.NetworkDiscoveryStartTask;
import com.adventnet.nms.topo.mapper.util.MapperUtil;
import com.adventnet.nms.topo.spgn.internal.StatusPropagationHandler;
import com.adventnet.nms.topo.spgn.internal.StatusPublisher;
import com.adventnet.nms.topo.spgn.model.StatusPropagateCriteria;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.protocol.ip.internal.IpUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.tree.TreeException;
import com.adventnet.tree.TreeManagerUtility;
import com.adventnet.tree.manager.TreeManagerImpl;
import com.adventnet.tree.query.TreeQuery;
import com.adventnet.tree.query.TreeQueryImpl;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.WorkEngineException;
import com.adventnet.workengine.WorkFlowExecutionException;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.service.WorkEngineService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bean behind TopoAPI. Apart from the logger, its only instance state is the discovery work engine
 * that initialize stores. Nearly every public method turns checked failures into TopoException,
 * keeping the original message and cause.
 */
public class TopoBean implements Initializable, TopoAPI {


    /**
     * Set only by lookupConfiguration during initialize, so it stays null until the bean has been
     * initialized.
     */
    private WorkEngine we = null;
    /**
     * Serves as the logger name and as the source class in the entering/exiting calls of the add
     * and delete methods; the discovery methods pass the literal "TopoBean" instead.
     */
    String classname = TopoBean.class.getName();
    private Logger logger = Logger.getLogger(classname);

    /**
     * The dobj argument is ignored. A TopoException from the lookup is rethrown as a plain
     * Exception that carries only its message, so callers of initialize see no TopoException type
     * or cause.
     */
    @Override
    public void initialize(DataObject dobj) throws Exception {
        try {
            lookupConfiguration();
        } catch (TopoException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Locks a batch of resources. A null list or an empty list throws IllegalArgumentException,
     * not TopoException. Rows are grouped by their first dominant personality, so
     * TopoLockingConfig is read once per personality rather than once per row. For example, rows 5
     * (personality P), 6 (P) and 9 (Q) give the groups {P:[5,6], Q:[9]}. Each group is then locked
     * by one of the two strategies below.
     */
    @Override
    public void lockResources(List rows) throws TopoException {
        if (rows == null) {
            throw new IllegalArgumentException("Argument cannot be null");
        }
        int len = rows.size();
        if (len == 0) {
            throw new IllegalArgumentException("Cannot lock empty list, list should contain Resource rows");
        }
        try {
            // Maps each personality name to a list of Long RESOURCEIDs in input order; a row
            // listed twice adds its id twice.
            HashMap personalityKeysMap = new HashMap();
            for (int i = 0; i < rows.size(); i++) {
                Row row = (Row) rows.get(i);
                // Only the first dominant personality decides the group. A personality list with
                // no entries makes get(0) throw a runtime exception, and the catch clauses below
                // do not wrap it.
                List personalities = DiscoveryUtil.getPersistence().getDominantPersonalities(row);
                String personality = (String) personalities.get(0);
                List keys = (List) personalityKeysMap.get(personality);
                // An existing list is extended in place; the else branch starts a new one-element
                // list for a personality seen for the first time.
                if (keys != null) {
                    keys.add(row.get("RESOURCEID"));
                    personalityKeysMap.put(personality, keys);
                } else {
                    keys = new ArrayList();
                    keys.add(row.get("RESOURCEID"));
                    personalityKeysMap.put(personality, keys);
                }

            }
            logger.log(Level.FINEST, "Grouped Personality-Keys are {0}", personalityKeysMap);
            Set keys = personalityKeysMap.keySet();
            Iterator keysIt = keys.iterator();
            while (keysIt.hasNext()) {
                String personality = (String) keysIt.next();
                // Null means TopoLockingConfig has no row for this personality, so the Resources
                // rows themselves are locked.
                Criteria displayCriteria = getDisplayCriteria(personality);
                List ids = (List) personalityKeysMap.get(personality);
                if (displayCriteria == null) {
                    //Resource table itself needs to be locked
                    SelectQuery query = new SelectQueryImpl(new Table("Resources"));
                    query.addSelectColumn(new Column("Resources", "*"));
                    query.setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), getlongArray(ids), 8));
                    query.setLock(true);
                    DiscoveryUtil.getPersistence().get(query);
                    logger.log(Level.FINE, "Lock sucessfully done for the resource with key {0}", ids);
                } else {
                    // With a lock configuration, each id is handled on its own. An ancestor query
                    // over the ComponentContainment container of TopoTree is narrowed by the
                    // DISPLAYTYPE criteria, so only ancestors of a configured lock personality
                    // match.
                    for (int i = 0; i < ids.size(); i++) {
                        Long rId = (Long) ids.get(i);
                        Row key = new Row("Resources");
                        key.set("RESOURCEID", rId);
                        Row treeIdentifier = new Row("BaseTopoTreeNode");
                        treeIdentifier.set("CONTAINERNAME", "ComponentContainment");
                        // The tree definition and manager are built again for every id. The same
                        // definition compiles the locking TreeQuery later in the iteration.
                        DataObject treeDefinition = TreeManagerUtility.getTreeDefinition("TopoTree");
                        TreeManagerImpl manager = new TreeManagerImpl(treeDefinition);
                        SelectQuery query = manager.getAncestorQuery(treeIdentifier, key);
                        Criteria criteria = query.getCriteria();
                        criteria = criteria.and(displayCriteria);
                        query.setCriteria(criteria);
                        DataObject adao = DiscoveryUtil.getPersistence().get(query);
                        // The first matching ancestor's RESOURCEID becomes the root to lock. If
                        // several ancestors match, which one comes first depends on the row order
                        // the persistence layer returns.
                        Long parentId = (Long) adao.getFirstRow("Resources").get("RESOURCEID");
                        Row lockkey = new Row("Resources");
                        lockkey.set("RESOURCEID", parentId);
                        // Rooting the TreeQuery at that ancestor, under the same container
                        // identifier, makes the lock cover that ancestor's tree rather than only
                        // the resource that was passed in.
                        TreeQuery tq = new TreeQueryImpl("TopoTree", treeIdentifier, lockkey, -1);
                        tq.compile(treeDefinition);
                        tq.setLock(true);
//lock happens at this time
                        DiscoveryUtil.getPersistence().get(tq);
                    }
                }
            }
        } catch (DataAccessException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (QueryConstructionException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (TreeException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (MetaDataException e) {
            throw new TopoException(e.getMessage(), e);

        }
    }

    /**
     * Locks one resource with the same personality rule as lockResources, then reads it back. The
     * key must be non-null and carry a Long RESOURCEID, or IllegalArgumentException is thrown. The
     * returned DataObject comes from getForPersonalities over every dominant personality of the
     * key, not just the first.
     */
    @Override
    public DataObject lockAndGetResource(Row key) throws TopoException {

        if (key == null) {
            throw new IllegalArgumentException("Resource Key passed for locking cannot be null");
        }

        // The cast expects a Long; a RESOURCEID of another type fails here with ClassCastException
        // before any lookup.
        Long rId = (Long) key.get("RESOURCEID");
        if (rId == null) {
            throw new IllegalArgumentException("Resource Key passed should have the RESOURCEID of the Resource to be locked");
        }

        DataObject returnDO = null;
        try {
            List personalities = DiscoveryUtil.getPersistence().getDominantPersonalities(key);
            logger.log(Level.FINEST, " The dominant personalities for the key {0} are {1}", new Object[]{key, personalities});
            // The first personality alone chooses the lock strategy, while the full list is kept
            // for the read at the end.
            String personality = (String) personalities.get(0);
            Criteria displayCriteria = getDisplayCriteria(personality);
            if (displayCriteria == null) {
                //Resource table itself needs to be locked
                SelectQuery query = new SelectQueryImpl(new Table("Resources"));
                query.addSelectColumn(new Column("Resources", "*"));
                // Unlike the batch version, the criterion compares RESOURCEID with the single id.
                query.setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), rId, 0));
                query.setLock(true);
                DiscoveryUtil.getPersistence().get(query);
                logger.log(Level.FINE, "Lock sucessfully done for the resource with key {0}", key);

            } else {
                // Same ancestor search as in lockResources: ComponentContainment in TopoTree,
                // narrowed to the configured display types, with the first match as the root of
                // the locked tree.
                Row treeIdentifier = new Row("BaseTopoTreeNode");
                treeIdentifier.set("CONTAINERNAME", "ComponentContainment");
                DataObject treeDefinition = TreeManagerUtility.getTreeDefinition("TopoTree");
                TreeManagerImpl manager = new TreeManagerImpl(treeDefinition);
                SelectQuery query = manager.getAncestorQuery(treeIdentifier, key);
                Criteria criteria = query.getCriteria();
                criteria = criteria.and(displayCriteria);
                query.setCriteria(criteria);
                DataObject adao = DiscoveryUtil.getPersistence().get(query);
                Long parentId = (Long) adao.getFirstRow("Resources").get("RESOURCEID");
                Row lockkey = new Row("Resources");
                lockkey.set("RESOURCEID", parentId);
                TreeQuery tq = new TreeQueryImpl("TopoTree", treeIdentifier, lockkey, -1);
                tq.compile(treeDefinition);
                tq.setLock(true);
                //lock happens at this time
                DiscoveryUtil.getPersistence().get(tq);
                // Logs the ancestor's key, not the resource that was passed in, because the lock
                // was taken on that ancestor's tree.
                logger.log(Level.FINE, "Lock sucessfully done for the resource with key {0} and its sub resources", lockkey);
            }

            // The read runs only after the locking query has returned, so the data is fetched
            // after the lock step for either strategy.
            returnDO = DiscoveryUtil.getPersistence().getForPersonalities(personalities, key);

            return returnDO;

        } catch (DataAccessException e) {
            throw new TopoException(e.getMessage(), e);

        } catch (QueryConstructionException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (TreeException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (MetaDataException e) {
            throw new TopoException(e.getMessage(), e);
        }


    }

    /**
     * Builds one DISPLAYTYPE criterion per TopoLockingConfig row for the personality and joins
     * them with or. For example, rows with LOCKPERSONALITY X and Y give criterion(DISPLAYTYPE, X)
     * or criterion(DISPLAYTYPE, Y). With no rows the result is null, and callers then lock
     * Resources directly.
     */
    private Criteria getDisplayCriteria(String personality) throws DataAccessException, TopoException {
        SelectQuery lquery = new SelectQueryImpl(new Table("TopoLockingConfig"));
        lquery.addSelectColumn(new Column("TopoLockingConfig", "*"));
        lquery.setCriteria(new Criteria(new Column("TopoLockingConfig", "PERSONALITYNAME"), personality, 0));
        DataObject ldo = DiscoveryUtil.getPersistence().get(lquery);
        Iterator it = ldo.getRows("TopoLockingConfig");
        Criteria displayCriteria = null;
        while (it.hasNext()) {
            Row lrow = (Row) it.next();
            String lockpersonality = (String) lrow.get("LOCKPERSONALITY");
            // The first row starts the chain; each later row adds one more alternative with or.
            if (displayCriteria == null) {
                displayCriteria = new Criteria(new Column("Resources", "DISPLAYTYPE"), lockpersonality, 0);
            } else {
                displayCriteria = displayCriteria.or(new Criteria(new Column("Resources", "DISPLAYTYPE"), lockpersonality, 0));
            }
        }
        return displayCriteria;
    }

    /**
     * Passes false, so every AddressConfiguration row is considered, not just those flagged for
     * discovery on startup.
     */
    @Override
    public void startDiscovery() throws TopoException {
        startDiscovery(false);

    }

    /**
     * Walks the joined AddressConfiguration and Ipv4AddressConfiguration rows. A row with
     * NETWORKNAME gets network discovery, a row with only NENAME gets element discovery, and a row
     * with neither is logged at INFO and skipped. If one row fails, the loop stops with a
     * TopoException, and schedules already enabled for earlier rows stay in place.
     */
    @Override
    public void startDiscovery(boolean serverStartup) throws TopoException {
        logger.entering("TopoBean", "startDiscovery");

        try {
            // With serverStartup true, only rows whose DISCOVER_ON_STARTUP is true are returned.
            DataObject netList = getNetworkAddressConfigurations(serverStartup);
            logger.log(Level.FINEST, "List of NetworkConfigurations are {0}", netList);
            Iterator it = netList.getRows("AddressConfiguration");
            while (it.hasNext()) {
                Row net = (Row) it.next();
                if (net.get("NETWORKNAME") != null) {
                    Row ipv4AddrConf = new Row("Ipv4AddressConfiguration");
                    ipv4AddrConf.set("ADDRESSID", net.get("ADDRESSID"));
                    // findRow swaps the key-only row for the full joined row in netList, so
                    // IPADDRESS and NETMASK are available to the network lookup.
                    ipv4AddrConf = netList.findRow(ipv4AddrConf);
                    DataObject dao = DiscoveryUtil.getNetwork(ipv4AddrConf);
                    // A Network resource is created before scheduling when getNetwork finds none
                    // for this address. startDiscovery(Row) later reads the Network RESOURCEID to
                    // count discovered elements.
                    if (!dao.containsTable("Network")) {
                        DataObject networkDO = NetworkDiscoveryStartTask.modelNetwork(ipv4AddrConf);
                        networkDO.set("Network", "DISCOVERYSTATE", new Integer(1));
                        // Goes through the private add path with newTx true, so the ADD filters
                        // run and the Persistence-NT lookup stores the result.
                        DataObject netDO = addResource(networkDO, true);
                        logger.log(Level.FINEST, "Network DataObject added is {0} ", netDO);
                    }

                    // The network branch looks up its Network by the configured address as is,
                    // while the element branch below first reduces it with the netmask.
                    startDiscovery(net);
                } else if (net.get("NENAME") != null) {
                    //In this case starts discovery based on the particular networkElement
                    Row ipv4AddrConf = new Row("Ipv4AddressConfiguration");
                    ipv4AddrConf.set("ADDRESSID", net.get("ADDRESSID"));
                    ipv4AddrConf = netList.findRow(ipv4AddrConf);
                    // An element's address is replaced by the network address that
                    // IpUtil.getNetAddr computes from IPADDRESS and NETMASK, so the Network found
                    // or modelled is the one the element belongs to.
                    String netAddress = IpUtil.getNetAddr((String) ipv4AddrConf.get("IPADDRESS"), (String) ipv4AddrConf.get("NETMASK"));
                    ipv4AddrConf.set("IPADDRESS", netAddress);

                    DataObject dao = DiscoveryUtil.getNetwork(ipv4AddrConf);
                    if (!dao.containsTable("Network")) {
                        DataObject networkDO = NetworkDiscoveryStartTask.modelNetwork(ipv4AddrConf);
                        networkDO.set("Network", "DISCOVERYSTATE", new Integer(1));
                        addResource(networkDO, true);
                    }
                    startNetworkElementDiscovery(net);
                } else {
                    logger.log(Level.INFO, "No NetworkConfiguration or NetworkElementConfiguration configured for the AddressConfiguration {0}", new Object[]{net});
                }

            }
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        } finally {
            logger.exiting("TopoBean", "startDiscovery");
        }
    }
    /**
     * Looks up the Scheduler bean by name. On failure it logs at SEVERE and returns null instead
     * of throwing, and the callers pass that null on to DiscoveryUtil unchecked.
     */
    private Scheduler getScheduler() {

        try {
            Scheduler sc = (Scheduler) BeanUtil.lookup("Scheduler");
            return sc;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in scheduler lookup", e);
        }

        return null;
    }

    /**
     * Schedules discovery for one network AddressConfiguration row. If its Network already has
     * discovered elements, it uses NetworkDiscoverySchedule with mode 12. Otherwise it uses the
     * configuration's shallow schedule with mode 10, or failing that its deep schedule with mode
     * 11. If no name is found, it throws. For example, 3 discovered elements give
     * (NetworkDiscoverySchedule, 12); none discovered, no shallow name and deep name D give (D,
     * 11).
     */
    @Override
    public void startDiscovery(Row addrConfig) throws TopoException {
        Object param[] = {addrConfig};
        logger.entering("TopoBean", "startDiscovery", param);
        try {
            Scheduler sc = getScheduler();
            String scheduleName = null;
            // The starting mode 3 never reaches enableSchedule: every branch below assigns 10, 11
            // or 12 before the call.
            int discoveryMode = 3;
            //get the network configuration given its name
            String netConfigName = (String) addrConfig.get("NETWORKNAME");
            Row row = new Row("NetworkConfiguration");
            row.set("NAME", netConfigName);
            // Looks up the NetworkConfiguration by the row's NETWORKNAME; the first match supplies
            // the schedule names.
            DataObject netConfigDO = DiscoveryUtil.getPersistence().get("NetworkConfiguration", row);
            Row netConfig = netConfigDO.getFirstRow("NetworkConfiguration");
            Row ipv4addrRow = new Row("Ipv4AddressConfiguration");
            ipv4addrRow.set("ADDRESSID", addrConfig.get("ADDRESSID"));
            DataObject ipv4AddDO = DiscoveryUtil.getPersistence().get("Ipv4AddressConfiguration", ipv4addrRow);
            // Expects a Network resource for this address, because the RESOURCEID is read straight
            // from it. The bulk startDiscovery adds one before calling here.
            DataObject dao = DiscoveryUtil.getNetwork(ipv4AddDO.getFirstRow("Ipv4AddressConfiguration"));
            List discoveredNEs = NetworkDiscoveryStartTask.getDiscoveredNEs((Long) dao.getFirstValue("Network", "RESOURCEID"));


            if (discoveredNEs != null && discoveredNEs.size() != 0) {
                //Rediscovery
                scheduleName = "NetworkDiscoverySchedule";
                discoveryMode = 12;
                Object[] logParams = {netConfig, scheduleName};
                logger.log(Level.FINEST, "Rediscovery started for Network {0} with Scheduler name {1}", logParams);

            } else {

                scheduleName = DiscoveryUtil.getScheduleName(netConfig, "ShallowDiscoverySchedule");
                discoveryMode = 10;
                Object[] logParams = {netConfig, scheduleName};
                logger.log(Level.FINEST, "Shallow discovery started for Network {0} with Scheduler name {1}", logParams);


                // The deep schedule is tried only when the configuration names no shallow
                // schedule; the mode follows the schedule actually chosen.
                if (scheduleName == null) {
                    scheduleName = DiscoveryUtil.getScheduleName(netConfig, "DeepDiscoverySchedule");
                    discoveryMode = 11;
                    Object[] deepLogParams = {netConfig, scheduleName};
                    logger.log(Level.FINEST, "Deep discovery started for Network {0} with Scheduler name {1}", deepLogParams);

                }
            }
            // Both lookups returned null, so nothing can be enabled; the exception below is logged
            // and wrapped again by the catch.
            if (scheduleName == null) {
                throw new TopoException(" Error in scheduling scheduleName is null for " + netConfig);
            }
            DiscoveryUtil.enableSchedule(sc, netConfig, scheduleName, discoveryMode, addrConfig);

        } catch (Exception dae) {
            logger.logp(Level.WARNING, "TopoBean", "startDiscovery", dae.getMessage(), dae);
            throw new TopoException(dae.getMessage(), dae);
        } finally {
            logger.exiting("TopoBean", "startDiscovery");
        }

    }

    /**
     * Stops the schedule of every AddressConfiguration row, whatever its DISCOVER_ON_STARTUP flag;
     * the first failure ends the loop.
     */
    @Override
    public void stopDiscovery() throws TopoException {

        logger.entering("TopoBean", "stopDiscovery");
        try {
            DataObject netList = getNetworkAddressConfigurations(false);
            logger.log(Level.FINEST, "List of NetworkConfigurations are {0}", netList);
            Iterator it = netList.getRows("AddressConfiguration");
            while (it.hasNext()) {
                Row net = (Row) it.next();
                stopDiscovery(net);
            }
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        } finally {
            logger.exiting("TopoBean", "stopDiscovery");
        }

    }

    /**
     * Passes the row and the scheduler, which may be null, to DiscoveryUtil.stopSchedule. There is
     * no catch, so only the exit is logged on failure.
     */
    public void stopDiscovery(Row addrConfig) throws TopoException {
        Object param[] = {addrConfig};
        logger.entering("TopoBean", "stopDiscovery", param);
        try {
            Scheduler sc = getScheduler();
            DiscoveryUtil.stopSchedule(sc, addrConfig, false);
        } finally {
            logger.exiting("TopoBean", "stopDiscovery");
        }

    }

    /**
     * Element counterpart of startDiscovery(Row). It reads the NetworkElementConfiguration named
     * by NENAME, reduces the address to its network address with the netmask, and chooses a
     * schedule with the same rediscovery, shallow and deep order and the same modes 12, 10 and 11.
     */
    @Override
    public void startNetworkElementDiscovery(Row addrConfig) throws TopoException {
        Object param[] = {addrConfig};
        logger.entering("TopoBean", "startNetworkElementDiscovery", param);
        try {

            Scheduler sc = getScheduler();
            String scheduleName = null;
            int discoveryMode = 3;
            String neConfigName = (String) addrConfig.get("NENAME");
            Row row = new Row("NetworkElementConfiguration");
            row.set("NAME", neConfigName);
            DataObject neConfigDO = DiscoveryUtil.getPersistence().get("NetworkElementConfiguration", row);
            Row neConfig = neConfigDO.getFirstRow("NetworkElementConfiguration");
            Row ipv4addrRow = new Row("Ipv4AddressConfiguration");
            ipv4addrRow.set("ADDRESSID", addrConfig.get("ADDRESSID"));
            DataObject ipv4AddDO = DiscoveryUtil.getPersistence().get("Ipv4AddressConfiguration", ipv4addrRow);
            ipv4addrRow = ipv4AddDO.getFirstRow("Ipv4AddressConfiguration");
            ipv4addrRow.set("IPADDRESS", IpUtil.getNetAddr((String) ipv4addrRow.get("IPADDRESS"), (String) ipv4addrRow.get("NETMASK")));
            DataObject dao = DiscoveryUtil.getNetwork(ipv4addrRow);
            // With no stored Network, one is only modelled in memory here, not added, so that its
            // RESOURCEID can be passed to getDiscoveredNEs.
            if (!dao.containsTable("Network")) {
                dao = NetworkDiscoveryStartTask.modelNetwork(ipv4addrRow);
            }
            List discoveredNEs = NetworkDiscoveryStartTask.getDiscoveredNEs((Long) dao.getFirstValue("Network", "RESOURCEID"));

            if (discoveredNEs != null && discoveredNEs.size() != 0) {
                //Rediscovery
                scheduleName = "NetworkDiscoverySchedule";
                discoveryMode = 12;
                Object[] logParams = {neConfig, scheduleName};
                logger.log(Level.FINEST, "Rediscovery discovery started for Network {0} with Scheduler name {1}", logParams);

            } else {

                scheduleName = DiscoveryUtil.getScheduleName(neConfig, "ShallowDiscoverySchedule");
                discoveryMode = 10;
                Object[] logParams = {neConfig, scheduleName};
                logger.log(Level.FINEST, "Shallow discovery started for Network {0} with Scheduler name {1}", logParams);


                if (scheduleName == null) {
                    scheduleName = DiscoveryUtil.getScheduleName(neConfig, "DeepDiscoverySchedule");
                    discoveryMode = 11;
                    Object[] deepLogParams = {neConfig, scheduleName};
                    logger.log(Level.FINEST, "Deep discovery started for Network {0} with Scheduler name {1}", deepLogParams);

                }
            }
            // Neither the shallow nor the deep schedule is named in the element configuration, so
            // scheduling cannot go on.
            if (scheduleName == null) {
                throw new TopoException(" Error in scheduling scheduleName is null for " + neConfig);
            }
            DiscoveryUtil.enableSchedule(sc, neConfig, scheduleName, discoveryMode, addrConfig);
        } catch (DataAccessException dae) {
            logger.logp(Level.WARNING, "TopoBean", "startNetworkElementDiscovery", dae.getMessage(), dae);

            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            logger.logp(Level.WARNING, "TopoBean", "startNetworkElementDiscovery", dae.getMessage(), dae);

            throw new TopoException(dae.getMessage(), dae);
        } finally {
            logger.exiting("TopoBean", "startNetworkElementDiscovery");
        }
    }

    /**
     * Goes from the network resource to its IPv4Address, then to the NetworkConfiguration whose
     * Ipv4AddressConfiguration IPADDRESS equals that address. Discovery is then scheduled for the
     * AddressConfiguration row of that configuration. Only the first match at each step is used.
     */
    @Override
    public void startNetworkDiscovery(long resourceId) throws TopoException {
        Object param[] = {new Long(resourceId)};
        logger.entering("TopoBean", "startNetworkDiscovery", param);
        try {
            SelectQuery query1 = new SelectQueryImpl(new Table("Network"));
            query1.addSelectColumn(new Column("IPv4Address", "*"));
            String[] networkAddressIdColumns = {"NETWORKADDRESSID"};
            String[] addressIdColumns = {"ADDRESSID"};

            // Joins the Network's NETWORKADDRESSID to IPv4Address.ADDRESSID and selects only the
            // IPv4Address columns, which hold the ADDRESS compared in the next query.
            query1.addJoin(new Join("Network", "IPv4Address", networkAddressIdColumns, addressIdColumns, 2));
            Criteria ctr = new Criteria(new Column("Network", "RESOURCEID"), new Long(resourceId), 0);
            query1.setCriteria(ctr);
            DataObject dao2 = DiscoveryUtil.getPersistence().get(query1);
            Row ipRow = dao2.getFirstRow("IPv4Address");


            SelectQuery query2 = new SelectQueryImpl(new Table("NetworkConfiguration"));
            query2.addSelectColumn(new Column("NetworkConfiguration", "*"));
            String[] addressIdColumn = {"ADDRESSID"};

            query2.addJoin(new Join("NetworkConfiguration", "Ipv4AddressConfiguration", addressIdColumn, addressIdColumn, 2));
            // The configured IPADDRESS is compared with the network's ADDRESS value, so the two
            // must be stored in the same text form.
            Criteria cri1 = new Criteria(new Column("Ipv4AddressConfiguration", "IPADDRESS"), ipRow.get("ADDRESS"), 0);
            query2.setCriteria(cri1);
            DataObject dao1 = DiscoveryUtil.getPersistence().get(query2);
            Row netConfigurationRow = dao1.getFirstRow("NetworkConfiguration");
            Row addrConfig = new Row("AddressConfiguration");
            addrConfig.set("ADDRESSID", netConfigurationRow.get("ADDRESSID"));

            // The full AddressConfiguration row is fetched because startDiscovery(Row) reads both
            // NETWORKNAME and ADDRESSID from it.
            startDiscovery(DiscoveryUtil.getPersistence().get("AddressConfiguration", addrConfig).getFirstRow("AddressConfiguration"));
        } catch (DataAccessException dae) {

            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {

            throw new TopoException(dae.getMessage(), dae);
        } finally {
            logger.exiting("TopoBean", "startNetworkDiscovery");
        }

    }

    /**
     * Resolves the network's IPv4 address as startNetworkDiscovery does. It then finds the first
     * Ipv4AddressConfiguration row with that IPADDRESS and passes that row, not an
     * AddressConfiguration row, to stopDiscovery(Row).
     */
    @Override
    public void stopNetworkDiscovery(long resourceId) throws TopoException {
        Object param[] = {new Long(resourceId)};
        logger.entering("TopoBean", "stopNetworkDiscovery", param);
        try {
            SelectQuery query1 = new SelectQueryImpl(new Table("Network"));
            query1.addSelectColumn(new Column("IPv4Address", "*"));
            String[] networkAddressIdColumns = {"NETWORKADDRESSID"};
            String[] addressIdColumns = {"ADDRESSID"};

            query1.addJoin(new Join("Network", "IPv4Address", networkAddressIdColumns, addressIdColumns, 2));
            Criteria ctr = new Criteria(new Column("Network", "RESOURCEID"), new Long(resourceId), 0);
            query1.setCriteria(ctr);
            DataObject dao2 = DiscoveryUtil.getPersistence().get(query1);
            Row ipRow = dao2.getFirstRow("IPv4Address");


            Criteria cri1 = new Criteria(new Column("Ipv4AddressConfiguration", "IPADDRESS"), ipRow.get("ADDRESS"), 0);
            // Here the criterion is used straight on the Ipv4AddressConfiguration table, without
            // the NetworkConfiguration join that the start path uses.
            DataObject dao1 = DiscoveryUtil.getPersistence().get("Ipv4AddressConfiguration", cri1);
            Row addressConfigurationRow = dao1.getFirstRow("Ipv4AddressConfiguration");

            stopDiscovery(addressConfigurationRow);
        } catch (DataAccessException dae) {

            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {

            throw new TopoException(dae.getMessage(), dae);
        } finally {
            logger.exiting("TopoBean", "stopNetworkDiscovery");
        }

    }

    /**
     * Starts discovery of one element by resource id. An id with no NetworkElement row is logged
     * at INFO and the method returns normally. Otherwise it collects the element's network id, its
     * first IPv4 address and DHCP flag, and its configuration names, then hands them to
     * NetworkDiscoveryStartTask with mode 12.
     */
    @Override
    public void startNetworkElementDiscovery(long resourceId) throws TopoException {

        Object param[] = {new Long(resourceId)};
        logger.entering("TopoBean", "startNetworkElementDiscovery", param);
        try {
            Criteria criteria = new Criteria(new Column("NetworkElement", "RESOURCEID"), new Long(resourceId), 0);
            DataObject networkElementDO = DiscoveryUtil.getPersistence().get("NetworkElement", criteria);
            if (!networkElementDO.containsTable("NetworkElement")) {
                logger.log(Level.INFO, "The RESOURCEID {0} passed does not correspond to any NetworkElement", new Object[]{new Long(resourceId)});
                return;
            }

            Criteria criteria_net = new Criteria(new Column("NENetwork", "RESOURCEID"), new Long(resourceId), 0);
            DataObject neNetworkDO = DiscoveryUtil.getPersistence().get("NENetwork", criteria_net);
            // The element's first NENetwork row supplies the NETWORKID that goes into the new
            // context row.
            Row neNetworkRow = neNetworkDO.getFirstRow("NENetwork");
            Long netId = (Long) neNetworkRow.get("NETWORKID");

            String[] rId = {"RESOURCEID"};
            String[] networkElementId = {"NETWORKELEMENTID"};
            String[] neInterfaceAddressId = {"NEINTERFACEADDRESSID"};
            String[] addressId = {"ADDRESSID"};

            SelectQuery selectQuery = new SelectQueryImpl(new Table("NetworkElement"));
            selectQuery.addSelectColumn(new Column("NEInterface", "*"));
            selectQuery.addSelectColumn(new Column("IPInterface", "*"));
            selectQuery.addSelectColumn(new Column("IPv4Address", "*"));
            // Joins NetworkElement to its components, their interfaces, the IP interface data and
            // the interface address. With several interfaces, the first IPv4Address and
            // IPInterface rows decide which address and DHCP flag are used.
            selectQuery.addJoin(new Join("NetworkElement", "NEComponent", rId, networkElementId, 2));
            selectQuery.addJoin(new Join("NEComponent", "NEInterface", rId, rId, 2));
            selectQuery.addJoin(new Join("NEInterface", "IPInterface", rId, rId, 2));
            selectQuery.addJoin(new Join("NEInterface", "IPv4Address", neInterfaceAddressId, addressId, 2));
            selectQuery.setCriteria(new Criteria(new Column("NetworkElement", "RESOURCEID"), new Long(resourceId), 0));
            DataObject niDO = DiscoveryUtil.getPersistence().get(selectQuery);
            Row ipv4AddrRow = niDO.getFirstRow("IPv4Address");
            String address = (String) ipv4AddrRow.get("ADDRESS");
            Row ipinterfaceRow = niDO.getFirstRow("IPInterface");
            Boolean isDhcp = (Boolean) ipinterfaceRow.get("DHCPENABLED");

            // NEContext is keyed by NETWORKELEMENTID; its first row gives the element and network
            // configuration names.
            Criteria criteria_neCtxt = new Criteria(new Column("NEContext", "NETWORKELEMENTID"), new Long(resourceId), 0);
            DataObject neContextDO = DiscoveryUtil.getPersistence().get("NEContext", criteria_neCtxt);
            Row neCtxtRow = neContextDO.getFirstRow("NEContext");
            String neConfigName = (String) neCtxtRow.get("NECONFIGNAME");
            String networkConfigName = (String) neCtxtRow.get("NETWORKCONFIGNAME");
            // A new NEContext row is built, not the stored one reused, so its NETWORKID comes from
            // NENetwork while the configuration names are copied over.
            Row neCtxt = new Row("NEContext");
            neCtxt.set("NETWORKELEMENTID", new Long(resourceId));
            neCtxt.set("NETWORKID", netId);
            neCtxt.set("NETWORKCONFIGNAME", networkConfigName);
            neCtxt.set("NECONFIGNAME", neConfigName);
            NetworkDiscoveryStartTask.startNetworkElementDiscovery(neCtxt, address, null, 12, false, true, isDhcp, true);

        } catch (DataAccessException dae) {

            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {

            throw new TopoException(dae.getMessage(), dae);
        } finally {
            logger.exiting("TopoBean", "startNetworkElementDiscovery");
        }


    }

    @Override
    public void refreshDiscovery(long resourceID) throws TopoException {
    }

    /**
     * Logs entry and goes through the private add path with newTx true: the RESOURCENAME and
     * CREATIONTIME defaults, the ADD filters, then the Persistence-NT store.
     */
    @Override
    public DataObject addResourceInNewTransaction(DataObject dao) throws TopoException {
        Object param[] = {dao};
        logger.entering(classname, "addResourceInNewTransaction", param);

        return addResource(dao, true);
    }

    /**
     * Stores the DataObject as given: no operation tag, no RESOURCENAME or CREATIONTIME defaults,
     * no filters. The exit log records the argument, not the stored result.
     */
    @Override
    public DataObject addDOInNewTransaction(DataObject dao) throws TopoException {
        Object param[] = {dao};
        logger.entering(classname, "addDOInNewTransaction", param);
        try {
            return DiscoveryUtil.getPersistence().add(dao);
        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        } finally {
            logger.exiting(classname, "addDOInNewTransaction", dao);

        }
    }

    /**
     * Shared add path. A null dao throws IllegalArgumentException. The message is tagged with
     * operation 40 and each Resources row gets defaults. The object is filtered with ADD, and a
     * null filter result raises TopoException. Whatever the filters return is what gets stored.
     */
    private DataObject addResource(DataObject dao, boolean newTx) throws TopoException {
        if (dao == null) {
            throw new IllegalArgumentException("DataObject cannot be null");
        }
        try {
            Operation.addMessageProperty("Operation", new Integer(40));
            Iterator it = dao.getRows("Resources");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String resourceName = (String) row.get("RESOURCENAME");
                Object[] logParams = {row, resourceName};
                logger.log(Level.FINEST, "RESOURCENAME obtained for row {0} is {1}", logParams);
                // A missing name is filled with the RESOURCEID value itself. For example, a row
                // with RESOURCEID 1005 and no name gets RESOURCENAME set to the Long 1005.
                if (resourceName == null) {
                    row.set("RESOURCENAME", row.get("RESOURCEID"));
                }

                //set the Creation Time 
                row.set("CREATIONTIME", new Long(System.currentTimeMillis()));

                Iterator mrIt = dao.getRows("ManagedResource", row);
                if (mrIt.hasNext()) {
                    Row mrRow = (Row) mrIt.next();
                    Iterator neIt = dao.getRows("NetworkElement", mrRow);
                    if (neIt.hasNext()) {
                        Row neRow = (Row) neIt.next();
                        dao.getFirstRow("NENetwork", neRow);
                    }
                    Iterator neIfcIt = dao.getRows("NEInterface", mrRow);
                    if (neIfcIt.hasNext()) {
                        Row neIfcRow = (Row) neIfcIt.next();
                        Iterator ipIt = dao.getRows("IPInterface", neIfcRow);
                        if (ipIt.hasNext()) {
                            Row ifRow = (Row) ipIt.next();
                            dao.getFirstRow("IPInterfaceNetwork", ifRow);
                        }

                    }


                }


            }
            // Filters may hand back a different DataObject; the reassignment makes sure the
            // filtered one is stored.
            dao = (DataObject) passThroughFilters(dao, "ADD");
            if (dao == null) {
                throw new TopoException("Null value returned from filters");
            }
            // newTx picks the persistence looked up as Persistence-NT; otherwise the default
            // persistence stores the object.
            if (newTx) {
                dao = DiscoveryUtil.getPersistence("Persistence-NT").add(dao);
            } else {
                dao = DiscoveryUtil.getPersistence().add(dao);
            }
            return dao;
        } catch (DataAccessException dae) {
            // The catch-all also catches the TopoException raised for a null filter result and
            // wraps it again.
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }
    }

    /**
     * Public add: same defaults and filters as the private path, stored through the default
     * persistence.
     */
    @Override
    public DataObject addResource(DataObject dao) throws TopoException {
        return addResource(dao, false);
    }

    /**
     * Passes a one-element list holding Resources as both personality lists, so the result covers
     * the Resources personality for the row's key.
     */
    @Override
    public DataObject getResource(Row row) throws TopoException {
        DataObject dao = null;
        try {
            List list = new ArrayList();
            list.add("Resources");
            dao = DiscoveryUtil.getPersistence().getForPersonalities(list, list, row);
            return dao;
        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }
    }

    /**
     * True only when the Resources lookup for the row returns at least one row.
     */
    @Override
    public boolean isResourcePresent(Row row) throws TopoException {
        boolean result = false;
        try {
            DataObject dao = DiscoveryUtil.getPersistence().get("Resources", row);
            Iterator it = dao.getRows("Resources");
            if (it.hasNext()) {
                result = true;
            } else {
                result = false;
            }
            return result;
        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }

    }

    /**
     * Fetches Resources rows for the list of key rows in one call; failures are wrapped in
     * TopoException.
     */
    @Override
    public DataObject getResources(List rows) throws TopoException {
        DataObject dao = null;
        try {
            dao = DiscoveryUtil.getPersistence().get("Resources", rows);
            return dao;
        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }

    }

    /**
     * Runs the caller's query unchanged, so the caller chooses the tables and columns.
     */
    @Override
    public DataObject getResources(SelectQuery query) throws TopoException {
        DataObject dao = null;
        try {
            dao = DiscoveryUtil.getPersistence().get(query);
            return dao;
        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }

    }

    /**
     * Works in two steps. It first selects the NetworkElement rows of networks named netName
     * through NENetwork, then expands those rows to full NetworkElement personality data. A null
     * name throws IllegalArgumentException inside the try, so the catch-all turns it into a
     * TopoException.
     */
    @Override
    public DataObject getNetworkElements(String netName) throws TopoException {
        DataObject dao = null;
        try {
            if (netName == null) {
                throw new IllegalArgumentException("NetworkElements cannot be returned for a null argument");
            }
            String[] baseColumns = {"RESOURCEID"};
            String[] networkColumn = {"NETWORKID"};
            SelectQuery query = new SelectQueryImpl(new Table("Network"));
            // Network.RESOURCEID joins NENetwork.NETWORKID, then NENetwork.RESOURCEID joins
            // NetworkElement.RESOURCEID.
            Join join = new Join("Network", "NENetwork", baseColumns, networkColumn, 2);

            query.addJoin(join);
            Join join1 = new Join("NENetwork", "NetworkElement", baseColumns, baseColumns, 2);

            query.addJoin(join1);
            Column selectColumn = new Column("NetworkElement", "*");
            query.addSelectColumn(selectColumn);
            query.setCriteria(new Criteria(new Column("Network", "NETWORKNAME"), netName, 0));
            dao = DiscoveryUtil.getPersistence().get(query);
            Iterator neRows = dao.getRows("NetworkElement");
            List neId = new ArrayList();

            while (neRows.hasNext()) {
                Row neRow = (Row) neRows.next();
                neId.add(neRow);

            }
            DataObject neDOS = DiscoveryUtil.getPersistence().getForPersonality("NetworkElement", neId);
            return neDOS;

        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }

    }

    /**
     * Gets the network's elements, takes their RESOURCEIDs, selects the NEInterface rows of their
     * components, and returns those interfaces expanded to the NEInterface personality.
     */
    @Override
    public DataObject getNEInterfaces(String netName) throws TopoException {
        DataObject ifdao = null;
        try {
            DataObject dao = getNetworkElements(netName);
            long[] id = getIds("NetworkElement", dao);
            String[] resourceCol = {"RESOURCEID"};
            String[] neCol = {"NETWORKELEMENTID"};

            SelectQuery selectQuery = new SelectQueryImpl(new Table("NetworkElement"));
            selectQuery.addJoin(new Join("NetworkElement", "NEComponent", resourceCol, neCol, 2));
            selectQuery.addJoin(new Join("NEComponent", "NEInterface", resourceCol, resourceCol, 2));

            selectQuery.addSelectColumn(new Column("NEInterface", "*"));
            // The criterion takes every element id at once through the long array from getIds.
            selectQuery.setCriteria(new Criteria(new Column("NEComponent", "NETWORKELEMENTID"), id, 8));
            ifdao = DiscoveryUtil.getPersistence().get(selectQuery);
            Iterator interfaceRows = ifdao.getRows("NEInterface");
            List interfaceId = new ArrayList();
            while (interfaceRows.hasNext()) {
                Row interfaceRow = (Row) interfaceRows.next();

                interfaceId.add(interfaceRow);

            }
            DataObject interfaceDOS = DiscoveryUtil.getPersistence().getForPersonality("NEInterface",
                    interfaceId);
            return interfaceDOS;

        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {

            throw new TopoException(dae.getMessage(), dae);
        }

    }

    /**
     * Finds components through NetworkElement.NETWORKELEMENTNAME and returns both their Resources
     * and NEComponent rows. The result is not expanded by personality, unlike getNetworkElements
     * and getNEInterfaces.
     */
    @Override
    public DataObject getNEComponents(String neName) throws TopoException {


        DataObject result = null;
        try {
            Table ent = new Table("NetworkElement");

            SelectQuery selectQuery = new SelectQueryImpl(ent);
            String[] ncCols = {"NETWORKELEMENTID"};
            String[] neCols = {"RESOURCEID"};
            selectQuery.addJoin(new Join("NetworkElement", "NEComponent", neCols, ncCols, 2));
            selectQuery.addJoin(new Join("NEComponent", "Resources", neCols, neCols, 2));
            selectQuery.addSelectColumn(new Column("Resources", "*"));
            selectQuery.addSelectColumn(new Column("NEComponent", "*"));

            Column at = new Column("NetworkElement", "NETWORKELEMENTNAME");
            Criteria criteria = new Criteria(at, neName, 0);
            selectQuery.setCriteria(criteria);
            result = DiscoveryUtil.getPersistence().get(selectQuery);
            return result;

        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }

    }

    /**
     * Selects all columns of every Resources row, with no criteria.
     */
    @Override
    public DataObject getAllGroups() throws TopoException {

        DataObject result = null;
        try {
            Table ent = new Table("Resources");

            SelectQuery selectQuery = new SelectQueryImpl(ent);

            Column selectAt = new Column("Resources", "*");
            selectQuery.addSelectColumn(selectAt);
            result = DiscoveryUtil.getPersistence().get(selectQuery);
            return result;
        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }
    }

    /**
     * Update path with newTx true, so the result is stored through the Persistence-NT lookup.
     */
    @Override
    public DataObject updateResourceInNewTransaction(DataObject dao) throws TopoException {

        return updateResource(dao, true);
    }

    @Override
    public DataObject updateResource(DataObject dao) throws TopoException {
        return updateResource(dao, false);
    }

    /**
     * Tags the message with operation 41, then fixes up each Resources row. A missing name becomes
     * the RESOURCEID, and CREATIONTIME is filled only when absent. Any ALARMSTATUS change on
     * AlarmStateHolder is undone, and ManagedStateHolder changes go through setContactState. The
     * object is then filtered with UPDATE and stored. A null dao throws IllegalArgumentException.
     */
    public DataObject updateResource(DataObject dao, boolean newTx) throws TopoException {
        if (dao == null) {
            throw new IllegalArgumentException("DataObject cannot be null");
        }
        try {

            Operation.addMessageProperty("Operation", new Integer(41));
            // The pending actions are read once. The scans below go over this list again for each
            // Resources row, so with 3 Resources rows updateContactState runs 3 times.
            List operations = dao.getOperations();
            Iterator it = dao.getRows("Resources");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Object resourceName = row.get("RESOURCENAME");
                Long creationTime = (Long) row.get("CREATIONTIME");
                Object[] logParams = {row, resourceName, creationTime};
                logger.log(Level.FINEST, " RESOURCENAME and CREATIONTIME obtained fori Row {0} are {1}, {2} respectively", logParams);
                if (resourceName == null) {
                    row.set("RESOURCENAME", row.get("RESOURCEID"));
                }
                //set the creation time if it is missing
                if (creationTime == null) {
                    row.set("CREATIONTIME", new Long(System.currentTimeMillis()));
                }

                // an ALARMSTATUS change of AlarmStateHolder is reverted to its original value
                for (int i = 0; i < operations.size(); i++) {
                    ActionInfo info = (ActionInfo) operations.get(i);
                    // Only actions whose operation code is 2 are checked for AlarmStateHolder
                    // changes.
                    if (info.getOperation() == 2) {
                        Row modRow = info.getValue();
                        if (modRow.getTableName().equals("AlarmStateHolder")) {
                            Row ashRow = dao.getFirstRow("AlarmStateHolder", modRow);
                            List modifiedCols = ashRow.getChangedColumnIndices();
                            logger.log(Level.FINEST, " The modified columns of AlarmStateHandler are {0}", modifiedCols);
                            if (modifiedCols != null) {
                                // Only the first changed column is looked at, and its index is
                                // treated as one-based. For example, changed indices [3] give
                                // position 2, so columns.get(2) names the column and
                                // getOriginalValues().get(2) holds its old value.
                                int index = (Integer) modifiedCols.get(0);
                                List oldValue = ashRow.getOriginalValues();
                                logger.log(Level.FINEST, "Original Values are {0}", oldValue);
                                index--;
                                List columnNames = ashRow.getColumns();
                                String columnName = (String) columnNames.get(index);
                                // If that column is ALARMSTATUS, the old value is put back, so an
                                // update made here cannot change alarm status; updateStatus is the
                                // path that writes it.
                                if (columnName.equals("ALARMSTATUS")) {
                                    ashRow.set("ALARMSTATUS", oldValue.get(index));
                                    dao.updateRow(ashRow);
                                }
                            }
                        }
                    }
                }


                // Each ManagedStateHolder change is persisted separately through setContactState,
                // which compares it with the stored value first.
                updateContactState(dao, operations);

            }
            // setContactState tags its own update with 44, so this update is tagged 41 again.
            Operation.addMessageProperty("Operation", new Integer(41));
            // The UPDATE filters see the DataObject after the defaults and the ALARMSTATUS
            // reverts; a null result stops the update.
            dao = (DataObject) passThroughFilters(dao, "UPDATE");
            if (dao == null) {
                throw new TopoException("Null value returned from filters for Update operations");
            }

            if (newTx) {
                return DiscoveryUtil.getPersistence("Persistence-NT").update(dao);
            } else {
                return DiscoveryUtil.getPersistence().update(dao);
            }
        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }
    }

    @Override
    public DataObject updateResources(SelectQuery query, Map attributes) throws TopoException {
        throw new TopoException(" This method is not yet implemented");
    }

    /**
     * Applies StatusInfo rows (RESOURCEID, TABLENAME, COLUMNNAME, VALUE) in one update. Each text
     * VALUE goes through MapperUtil.getCompatibleData. The affected rows of each table are loaded,
     * changed, merged into one DataObject, stored once and then published. For example,
     * (7,T,A,"x"), (7,T,B,"y") and (9,U,A,"z") give tableIDMap {T:[7], U:[9]} and idValMap
     * {7:{T.A,T.B}, 9:{U.A}}.
     */
    @Override
    public void updateStatus(DataObject statusInfos) throws TopoException {

        // tableIDMap maps each table name to the distinct resource ids to load from it. idValMap
        // maps each id to its Column-to-value changes. iDs keeps the distinct ids in order and is
        // only logged.
        HashMap tableIDMap = new HashMap();
        HashMap idValMap = new HashMap();
        List iDs = new ArrayList();
        try {
            // The tag 43 is set before the null check. The TopoException thrown for a null
            // argument is then wrapped again by the catch-all.
            Operation.addMessageProperty("Operation", new Integer(43));
            if (statusInfos == null) {
                throw new TopoException("The StatusInfo list cannot be null");
            }
            Iterator it = statusInfos.getRows("StatusInfo");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long rId = (Long) row.get("RESOURCEID");
                String tableName = (String) row.get("TABLENAME");
                String columnName = (String) row.get("COLUMNNAME");
                String colValue = (String) row.get("VALUE");
                Object value = MapperUtil.getCompatibleData(tableName, columnName, colValue);
                logger.log(Level.FINEST, "StatusInfo row is {0}", row);

                if (!iDs.contains(rId)) {
                    iDs.add(rId);
                }
                if (tableIDMap.containsKey(tableName)) {
                    List list = (List) tableIDMap.get(tableName);
                    if (!list.contains(rId)) {
                        list.add(rId);
                        tableIDMap.put(tableName, list);
                    }

                } else {
                    List list = new ArrayList();
                    list.add(rId);
                    tableIDMap.put(tableName, list);
                }
                // Two StatusInfo rows for the same id, table and column keep only the later value,
                // since Column is the map key.
                if (idValMap.containsKey(rId)) {
                    Map map = (Map) idValMap.get(rId);
                    Column column = new Column(tableName, columnName);
                    map.put(column, value);
                    idValMap.put(rId, map);
                } else {
                    HashMap map = new HashMap();
                    Column column = new Column(tableName, columnName);
                    map.put(column, value);
                    idValMap.put(rId, map);
                }

            }

            logger.log(Level.FINEST, "Grouped StatusInfo information are {0}, {1}, {2} ", new Object[]{tableIDMap, idValMap, iDs});
            DataObject modDO = null;
            Set keys = tableIDMap.keySet();
            Iterator keyIt = keys.iterator();
            while (keyIt.hasNext()) {
                String tableName = (String) keyIt.next();
                List list = (List) tableIDMap.get(tableName);
                // getDO loads the full rows of this table for the collected ids in a single query.
                DataObject dao = getDO(tableName, list);
                Object[] lp = {tableName, dao};
                logger.log(Level.FINEST, "DO obtained for table {0} is {1}", lp);
                Iterator uRows = dao.getRows(tableName);
                while (uRows.hasNext()) {
                    Row idRow = (Row) uRows.next();
                    Long id = (Long) idRow.get("RESOURCEID");
                    HashMap map = (HashMap) idValMap.get(id);
                    logger.log(Level.FINEST, "Map for the {0} to be modified is {1}", new Object[]{id, map});
                    Set modval = map.keySet();
                    Iterator modvalit = modval.iterator();
                    while (modvalit.hasNext()) {
                        Column col = (Column) modvalit.next();
                        // One id may have changes for several tables; only the columns of the
                        // table being processed are applied to this row.
                        if (col.getTableAlias().equals(tableName)) {
                            Object value = map.get(col);
                            Object[] cv = {col, value};
                            logger.log(Level.FINEST, "Value to be updated for Column {0} is {1}", cv);
                            idRow.set(col.getColumnName(), value);
                        }
                    }
                    dao.updateRow(idRow);
                    logger.log(Level.FINEST, "Modified Row is {0}", idRow);

                }
                // The first table's DataObject becomes the container, and later tables are merged
                // into it so that a single update covers all of them.
                if (modDO == null) {
                    modDO = dao;
                } else {
                    modDO.merge(dao);
                }
            }

            // With no StatusInfo rows there is nothing to write or publish.
            if (modDO == null) {
                return;
            }
            // Publishing happens only after the update returns, so a failed write publishes
            // nothing.
            DiscoveryUtil.getPersistence().update(modDO);

            StatusPublisher.getInstance().publishMessage(modDO);


        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }
    }

    /**
     * Tags the message with operation 44, loads the resource, and finds its ManagedStateHolder
     * row. The row is written only when MANAGED differs from the requested state, after the UPDATE
     * filters. A resource with no ManagedStateHolder row is left alone. For example, stored true
     * and state false leads to a write; stored false and state false leads to none.
     */
    @Override
    public void setContactState(Row row, boolean state) throws TopoException {
        try {
            Operation.addMessageProperty("Operation", new Integer(44));
            DataObject dao = getResource(row);
            Iterator it = dao.getRows("ManagedStateHolder", row);
            if (it.hasNext()) {
                Row csRow = (Row) it.next();
                // Unboxing fails if MANAGED is null; the resulting exception is wrapped in
                // TopoException.
                boolean oldState = (Boolean) csRow.get("MANAGED");
                //if new state and old state are same no need to update values
                if (state != oldState) {
                    csRow.set("MANAGED", new Boolean(state));
                    dao.updateRow(csRow);

                    dao = (DataObject) passThroughFilters(dao, "UPDATE");
                    if (dao == null) {
                        throw new TopoException("Null returned after Filtering, returning without update");
                    }
                    DiscoveryUtil.getPersistence().update(dao);

                }
            }


        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {

            throw new TopoException(dae.getMessage(), dae);
        }
    }

    /**
     * Tags the message with operation 42 and passes the key row through the DELETE filters; the
     * row the filters return is the one deleted.
     */
    @Override
    public void deleteResource(Row row) throws TopoException {
        logger.entering(classname, "deleteResource", row);
        try {
            Operation.addMessageProperty("Operation", new Integer(42));

            row = (Row) passThroughFilters(row, "DELETE");
            if (row == null) {
                throw new TopoException("Null returned after filtering, Resource corresponding to" + row + " not deleted");

            }
            DiscoveryUtil.getPersistence().delete(row);
            logger.log(Level.FINEST, "Resource is deleted for the {0}", row);

        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }
    }

    /**
     * Filters the whole list once with DELETE, then deletes the rows one at a time. If a delete
     * fails, the rows before it have already been passed to delete.
     */
    public void deleteResources(List rows) throws TopoException {
        logger.entering(classname, "deleteResources", rows);
        try {
            Operation.addMessageProperty("Operation", new Integer(42));
            rows = (List) passThroughFilters(rows, "DELETE");
            if (rows == null) {
                throw new TopoException("Null returned after filtering, Resource corresponding to " + rows + " not deleted");

            }
            for (int i = 0; i < rows.size(); i++) {
                DiscoveryUtil.getPersistence().delete((Row) rows.get(i));
            }
            logger.log(Level.FINEST, "Resource is deleted for the {0}", rows);

        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }
    }

    /**
     * The filters may replace the criteria; the criteria they return decide what is deleted in one
     * call.
     */
    @Override
    public void deleteResources(Criteria criteria) throws TopoException {
        logger.entering(classname, "deleteResources", criteria);
        try {
            Operation.addMessageProperty("Operation", new Integer(42));

            criteria = (Criteria) passThroughFilters(criteria, "DELETE");
            if (criteria == null) {
                throw new TopoException("Null returned after filtering, Resource corresponding to" + criteria + " not deleted");

            }

            DiscoveryUtil.getPersistence().delete(criteria);
            logger.log(Level.FINEST, "Resource is deleted for the {0}", criteria);

        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception dae) {
            throw new TopoException(dae.getMessage(), dae);
        }
    }

    /**
     * Reads the resource's own ALARMSTATUS, then gathers its ancestors from getAllAncestors. If
     * there are any, it returns the highest ALARMSTATUS among those that have an AlarmStateHolder
     * row, as is. The resource's own status is returned only when there are no ancestors or the
     * query gives no row. For example, own status 2 with ancestor values 4 and 5 returns 5.
     */
    @Override
    public int getReflectedStatus(Row row) throws TopoException {

        int as = 0;
        Connection connection = null;
        DataSet cds = null;
        try {
            RelationalAPI relApi = RelationalAPI.getInstance();
            try {
                DataObject inputDao = DiscoveryUtil.getPersistence().get("AlarmStateHolder", row);
                Row ashRow = inputDao.getFirstRow("AlarmStateHolder");
                as = (Integer) ashRow.get("ALARMSTATUS");
            } catch (DataAccessException dae) {
                throw new TopoException("The Resource with the ResourceID " + row + " cannot have the status ", dae);
            } catch (Exception dae) {
                throw new TopoException("The Resource with the ResourceID " + row + " cannot have the status ", dae);

            }
            // The id list may hold duplicates from its three sources; the maximum is not affected
            // by them.
            ArrayList ids = getAllAncestors(row);
            if (ids.size() > 0) {
                // maximum alarm status among the ancestors
                SelectQuery query = new SelectQueryImpl(new Table("Resources"));
                String[] column = {"RESOURCEID"};
                query.addJoin(new Join("Resources", "AlarmStateHolder", column, column, 2));
                // Asks for the maximum of the ancestors' ALARMSTATUS and runs the query on a raw
                // connection from RelationalAPI instead of the persistence layer.
                query.addSelectColumn(new Column("AlarmStateHolder", "ALARMSTATUS").maximum());
                query.setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), getlongArray(ids), 8));
                logger.log(Level.FINEST, "Query formed for finding maximum of status is {0}", query);
                connection = relApi.getConnection();
                cds = relApi.executeQuery(query, connection);
                // Only the first row of the result set is read; its value is cast to Integer.
                if (cds.next()) {
                    int index = cds.getRow();
                    Object value = cds.getValue(index);
                    logger.log(Level.FINEST, "The Value of the Reflected Status is {0}", value);
                    return ((Integer) value).intValue();

                }

            }
        } catch (SQLException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (QueryConstructionException e) {
            throw new TopoException(e.getMessage(), e);
        } finally {
            // The DataSet is closed before its connection, and any failure while closing is
            // ignored so it cannot hide the result or the original exception.
            try {
                if (cds != null) {
                    cds.close();
                }
                if (connection != null) {
                    connection.close();
                }

            } catch (Exception e) {
            }

        }
        return as;
    }

    /**
     * Returns false if the resource's own MANAGED is false, or if any ancestor with a
     * ManagedStateHolder row has MANAGED false; otherwise true. For example, own true with
     * ancestors true and false gives false. Ancestors with no ManagedStateHolder row drop out of
     * the join and do not count.
     */
    @Override
    public boolean isManaged(Row row) throws TopoException {

        try {
            try {
                // The resource must have a ManagedStateHolder row, or reading MANAGED fails and
                // the TopoException below is thrown.
                DataObject inputDao = DiscoveryUtil.getPersistence().get("ManagedStateHolder", row);
                Row cshRow = inputDao.getFirstRow("ManagedStateHolder");
                Boolean bool = (Boolean) cshRow.get("MANAGED");
                if (!bool.booleanValue()) {
                    return false;
                }
            } catch (DataAccessException dae) {
                throw new TopoException("The Resource with the ResourceID " + row + " cannot be managed/unmanaged ", dae);
            } catch (Exception dae) {
                throw new TopoException("The Resource with the ResourceID " + row + " cannot be managed/unmanaged ", dae);
            }
            // An own value of false already returned, so ancestors are only checked when the
            // resource itself is managed.
            ArrayList ids = getAllAncestors(row);
            if (ids.size() > 0) {
                SelectQuery query = new SelectQueryImpl(new Table("Resources"));
                String[] column = {"RESOURCEID"};
                query.addJoin(new Join("Resources", "ManagedStateHolder", column, column, 2));
                query.addSelectColumn(new Column("ManagedStateHolder", "*"));
                query.setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), getlongArray(ids), 8));
                logger.log(Level.FINEST, "Query formed for getting contact status is {0}", query);
                DataObject dao = DiscoveryUtil.getPersistence().get(query);
                Iterator it = dao.getRows("ManagedStateHolder");
                while (it.hasNext()) {
                    Row csRow = (Row) it.next();
                    Boolean bool = (Boolean) csRow.get("MANAGED");
                    if (!bool.booleanValue()) {
                        return false;
                    }
                }
            }
        } catch (DataAccessException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (Exception e) {
            throw new TopoException(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Collects the ids whose status relates to this resource, from three sources in this order.
     * First come the ids from the StatusPropagateCriteria named on its AlarmStateHolder row. Then
     * come its containment ascendants in the container of its first ResourceContainee row. Last
     * come the ids of the groups it belongs to. Duplicates are kept, and the row must carry
     * RESOURCEID.
     */
    private ArrayList getAllAncestors(Row row) throws TopoException {
        Long rId = (Long) row.get("RESOURCEID");
        ArrayList ids = new ArrayList();
        try {
            DataObject relDao = DiscoveryUtil.getPersistence().get("AlarmStateHolder", row);
            logger.log(Level.FINEST, "The AlarmStateHolder DAO is {0}", relDao);
            Iterator relIt = relDao.getRows("AlarmStateHolder");

            if (relIt.hasNext()) {
                Row relRow = (Row) relIt.next();
                // The criteria name is stored in an AlarmStateHolder column called
                // StatusPropagateCriteria; a null value skips this source.
                String spcName = (String) relRow.get("StatusPropagateCriteria");
                if (spcName != null) {
                    String spcClassName = getSPCClass(spcName);
                    // The class named in the StatusPropagateCriteria table is loaded through the
                    // thread's context class loader and built with its no-argument constructor;
                    // loading or construction failures become TopoException.
                    StatusPropagateCriteria spc = (StatusPropagateCriteria) Thread.currentThread().getContextClassLoader().loadClass(spcClassName).newInstance();
                    List list = spc.getIDsToPropagate(row);
                    Object logp1[] = {row, list};
                    logger.log(Level.FINEST, "The Relations for the RESOURCEID {0} are {1}", logp1);

                    ids.addAll(list);
                }

            }
            DataObject dobj = DiscoveryUtil.getPersistence().get("ResourceContainee", row);
            logger.log(Level.FINEST, "The ResourceContainee DAO is {0}", dobj);
            Iterator rcit = dobj.getRows("ResourceContainee");
            if (rcit.hasNext()) {
                Row rcrow = (Row) rcit.next();
                String containerName = (String) rcrow.get("CONTAINERNAME");
                // Only the first ResourceContainee row is used, so its CONTAINERNAME decides which
                // containment tree the ascendants come from.
                List ancestors = ResourceContainment.getInstance().getAllAscendants(rId.longValue(), containerName);
                Object logp1[] = {row, ancestors};
                logger.log(Level.FINEST, "The ancestors for the RESOURCEID {0} are {1}", logp1);

                ids.addAll(ancestors);
            }

            GroupingAPI gApi = StatusPropagationHandler.getGroupAPI();

            DataObject gDao = gApi.getGroups(row);
            logger.log(Level.FINEST, "The Groups DAO is {0}", gDao);
            if (gDao != null) {
                Iterator gIt = gDao.getRows("GroupMetaData");
                while (gIt.hasNext()) {
                    Row gRow = (Row) gIt.next();

                    // Each group id is stored as text in GroupMetaData.COLUMNVALUE and parsed into
                    // a Long; text that is not a number fails and is wrapped by the catch-all.
                    String gid = (String) gRow.get("COLUMNVALUE");
                    ids.add(new Long(gid));
                }
            }
            return ids;


        } catch (DataAccessException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (GroupingException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (Exception e) {
            throw new TopoException(e.getMessage(), e);
        }


    }

    /**
     * Returns SPCCLASSNAME from the first StatusPropagateCriteria row whose SPCNAME matches.
     */
    private String getSPCClass(String spcName) throws TopoException {
        String spcClass = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("StatusPropagateCriteria"));
            query.addSelectColumn(new Column("StatusPropagateCriteria", "*"));
            query.setCriteria(new Criteria(new Column("StatusPropagateCriteria", "SPCNAME"), spcName, 0));
            DataObject spcDO = DiscoveryUtil.getPersistence().get(query);
            Row spcRow = spcDO.getFirstRow("StatusPropagateCriteria");
            spcClass = (String) spcRow.get("SPCCLASSNAME");
            return spcClass;


        } catch (DataAccessException e) {
            throw new TopoException(e.getMessage(), e);
        } catch (Exception e) {
            throw new TopoException(e.getMessage(), e);
        }

    }

    /**
     * Loads every column of tableName for the given RESOURCEIDs in one query; any failure, the
     * conversion to a long array included, becomes TopoException.
     */
    private DataObject getDO(String tableName, List list) throws TopoException, DataAccessException {
        try {
            SelectQuery query = new SelectQueryImpl(new Table(tableName));
            query.addSelectColumn(new Column(tableName, "*"));
            long[] ids = getlongArray(list);
            query.setCriteria(new Criteria(new Column(tableName, "RESOURCEID"), ids, 8));
            return DiscoveryUtil.getPersistence().get(query);

        } catch (Exception e) {
            throw new TopoException(e.getMessage(), e);
        }
    }

    /**
     * Unboxes a list of Longs into a primitive array in the same order, so [3L, 9L] becomes {3,
     * 9}; a null or non-Long entry fails.
     */
    private long[] getlongArray(List list) {
        int size = list.size();
        long[] ids = new long[size];
        for (int i = 0; i < size; i++) {
            ids[i] = ((Long) list.get(i)).longValue();
        }
        return ids;
    }

    /**
     * Fetches the discovery work engine from the WorkEngineService and keeps it in the field.
     */
    private void lookupConfiguration() throws TopoException {
        try {
            WorkEngineService weSvc = (WorkEngineService) ServiceUtil.lookup("WorkEngineService");
            we = weSvc.getWorkEngine("discovery");
        } catch (WorkEngineException we) {
            throw new TopoException(we.getMessage(), we);

        } catch (Exception e) {
            throw new TopoException(e.getMessage(), e);
        }
    }

    /**
     * Returns AddressConfiguration rows joined to their Ipv4AddressConfiguration rows, with all
     * columns of both. When serverStartup is true, only rows whose DISCOVER_ON_STARTUP is true are
     * included.
     */
    private DataObject getNetworkAddressConfigurations(boolean serverStartup) throws TopoException, DataAccessException {
        try {
            String[] addressId = {"ADDRESSID"};
            Table ent = new Table("AddressConfiguration");

            SelectQuery selectquery = new SelectQueryImpl(ent);

            Column selectAtt = new Column("AddressConfiguration", "*");
            Column selectAtt2 = new Column("Ipv4AddressConfiguration", "*");

            selectquery.addSelectColumn(selectAtt);
            selectquery.addSelectColumn(selectAtt2);

            if (serverStartup) {
                Criteria crit = new Criteria(new Column("AddressConfiguration", "DISCOVER_ON_STARTUP"), new Boolean(true), 0);
                selectquery.setCriteria(crit);
            }
            selectquery.addJoin(new Join("AddressConfiguration", "Ipv4AddressConfiguration", addressId, addressId, 2));

            DataObject netList = DiscoveryUtil.getPersistence().get(selectquery);
            return netList;
        } catch (Exception e) {
            throw new TopoException(e.getMessage(), e);
        }
    }

    /**
     * Resolves the Ipv4AddressConfiguration for the address id and returns an iterator over the
     * Network rows found for it.
     */
    private Iterator getDiscoveredNEs(Long addressId) throws TopoException, DataAccessException {

        Row netAddr = DiscoveryUtil.getIPv4AddressConfiguration(addressId);
        DataObject retDO = DiscoveryUtil.getNetwork(netAddr);

        Object[] logParams = {addressId, retDO};
        logger.log(Level.FINEST, "DO returned for ADDRESSID {0} is {1}", logParams);
        return retDO.getRows("Network");
    }

    /**
     * Runs the TopoFilter workflows in the order getWorkFlowNamesByType lists them. The object
     * sits in an ObjectStore under the key Object, and each workflow gets the operation name as
     * its TopoOperation template variable. The message that executeWorkFlow returns is carried
     * into the next workflow. Whatever is stored under Object at the end is returned, and callers
     * treat null as a refusal.
     */
    private Object passThroughFilters(Object obj, String operation) throws TopoException {

        Object param[] = {obj, operation};
        logger.entering(classname, "passThroughFilters", param);
        Object returnObj = null;
        ObjectStore store = null;
        List workFlows = null;
        WorkFlowMessage msg = new WorkFlowMessage();
        try {
            workFlows = DiscoveryUtil.getWorkEngine().getWorkFlowNamesByType("TopoFilter");


        } catch (WorkEngineException wee) {
            throw new TopoException("Exception thrown while getting the Work Flows defined for the type : TopoFilter.", wee);
        }

        store = new ObjectStore();
        store.addObject("Object", obj);
        msg.setObjectStore(store);


        // With no filters defined, the original object comes back unchanged without going through
        // the store.
        if (workFlows == null || workFlows.size() == 0) {
            logger.log(Level.INFO, "No filters configured.");
            return obj;
        } else {

            int workFlowSize = workFlows.size();
            String workFlowName = null;

            for (int i = 0; i < workFlowSize; i++) {
                workFlowName = (String) workFlows.get(i);
                try {
                    // Each workflow's message is set up with initWorkFlowMessage before its
                    // TopoOperation variable is set, and that variable carries ADD, UPDATE or
                    // DELETE from the caller.
                    DiscoveryUtil.getWorkEngine().initWorkFlowMessage(workFlowName, msg);

                    msg.setTemplateVariable(workFlowName, "TopoOperation", operation);

                } catch (WorkEngineException wee) {
                    throw new TopoException(wee.getMessage(), wee);
                }

                try {
                    msg = DiscoveryUtil.getWorkEngine().executeWorkFlow(msg);
                } catch (WorkFlowExecutionException wfee) {
                    throw new TopoException("Exception thrown while executing the work flow with the name : " + workFlowName + " and with message : " + msg, wfee);
                }
            }
        }
        // The result is read from the last message's store, so a filter that replaced or removed
        // the object decides what the caller gets.
        store = msg.getObjectStore();
        returnObj = store.getObject("Object");
        if (returnObj == null) {
            logger.log(Level.FINEST, "Object returned from the TopoFilters is null.");
        }
        return returnObj;
    }

    /**
     * Gathers the RESOURCEID of every row of tableName, in iterator order, into a primitive long
     * array; an empty table gives an empty array.
     */
    private long[] getIds(String tableName, DataObject dao) throws DataAccessException {
        ArrayList list = new ArrayList();
        Iterator it = dao.getRows(tableName);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            list.add(row.get("RESOURCEID"));
        }
        int rowCount = list.size();
        long[] ids = new long[rowCount];

        for (int i = 0; i < rowCount; i++) {
            ids[i] = ((Long) list.get(i)).longValue();
        }
        return ids;

    }

    /**
     * For each action with operation code 2 on a ManagedStateHolder row, reads the new MANAGED
     * value from dao and hands it to setContactState. That method reloads the stored row and
     * writes only when the value differs, so a change from false to true is written and an
     * unchanged value is not.
     */
    private void updateContactState(DataObject dao, List operations) throws TopoException, DataAccessException {

        for (int i = 0; i < operations.size(); i++) {
            ActionInfo info = (ActionInfo) operations.get(i);
            if (info.getOperation() == 2) {
                Row modRow = info.getValue();
                if (modRow.getTableName().equals("ManagedStateHolder")) {
                    Row row = dao.getFirstRow("ManagedStateHolder", modRow);
                    boolean state = ((Boolean) row.get("MANAGED")).booleanValue();
                    setContactState(row, state);
                }
            }

        }
    }

    /**
     * Sets MANAGED on every element of the network named by the first Network row in dao, storing
     * each change at once, and then does the same for that element's components.
     */
    private void setContactStateForNetwork(DataObject dao, boolean state) throws TopoException, DataAccessException {
        try {
            Row netRow = dao.getFirstRow("Network");
            String netName = (String) netRow.get("NETWORKNAME");

            DataObject nes = getNetworkElements(netName);
            Iterator neIt = nes.getRows("NetworkElement");
            while (neIt.hasNext()) {
                Row neRow = (Row) neIt.next();
                Row csRow = new Row("ManagedStateHolder");
                csRow.set("RESOURCEID", neRow.get("RESOURCEID"));
                DataObject neDao = DiscoveryUtil.getPersistence().get("ManagedStateHolder", csRow);
                csRow = neDao.getFirstRow("ManagedStateHolder");
                csRow.set("MANAGED", new Boolean(state));
                neDao.updateRow(csRow);
                DiscoveryUtil.getPersistence().update(neDao);

                // The element's NetworkElement row is added to its ManagedStateHolder DataObject
                // because setContactStateForNE reads NETWORKELEMENTNAME from the DataObject it is
                // given.
                neDao.addRow(neRow);
                setContactStateForNE(neDao, state);
            }
        } catch (Exception e) {
            throw new TopoException(e.getMessage(), e);
        }
    }

    /**
     * Sets MANAGED to the given state for every component resource of the named element and stores
     * each change. There is no comparison with the old value and no filter pass, unlike
     * setContactState.
     */
    private void setContactStateForNE(DataObject dao, boolean state) throws TopoException, DataAccessException {
        try {
            Row neRow = dao.getFirstRow("NetworkElement");
            String neName = (String) neRow.get("NETWORKELEMENTNAME");
            DataObject necs = getNEComponents(neName);
            Iterator necIt = necs.getRows("Resources");
            while (necIt.hasNext()) {
                Row necRow = (Row) necIt.next();
                Row csRow = new Row("ManagedStateHolder");
                csRow.set("RESOURCEID", necRow.get("RESOURCEID"));
                DataObject necDao = DiscoveryUtil.getPersistence().get("ManagedStateHolder", csRow);
                csRow = necDao.getFirstRow("ManagedStateHolder");
                csRow.set("MANAGED", new Boolean(state));
                necDao.updateRow(csRow);
                DiscoveryUtil.getPersistence().update(necDao);
            }
        } catch (Exception e) {
            throw new TopoException(e.getMessage(), e);
        }
    }

    /**
     * Discovers one component of element neId from its configuration row's DiscoveryConfiguration.
     * A MAPPERID takes precedence and runs a single mapper-based discovery. Otherwise, each
     * DataRetrievalRelation row of the group starts its own discovery. When neither id is set, the
     * method logs and returns.
     */
    public void discover(Long neId, Row componentConfigurationRow) throws TopoException {
        try {
            Row discConfRow = DiscoveryUtil.getDiscoveryConfiguration(componentConfigurationRow);
            Long mapperID = (Long) discConfRow.get("MAPPERID");
            Long dataRetrievalGroupId = (Long) discConfRow.get("DATARETRIEVALGROUPID");
            String serviceName = null;
            // Only a ServiceConfiguration row supplies a service name; for any other table, null
            // is passed on.
            if (componentConfigurationRow.getTableName().equals("ServiceConfiguration")) {
                serviceName = (String) componentConfigurationRow.get("SERVICENAME");
            }

            if (mapperID == null && dataRetrievalGroupId == null) {
                logger.log(Level.FINEST, "Both MapperConfiguration and DataRetrievalCOnfiguration not configured in ::{0}", componentConfigurationRow);
                return;
            }
            if (mapperID != null) {
                Row mapPK = new Row("DiscoveryMapperConfiguration");
                mapPK.set("MAPPERID", mapperID);
                DataObject mapperDO = DiscoveryUtil.getConfigurationRecord(mapPK, "DiscoveryMapperConfiguration");
                Row mapperConf = mapperDO.getFirstRow("DiscoveryMapperConfiguration");
                String resourcetype = (String) mapperConf.get("RESOURCETYPE");
                DiscoverComponent dcomp = new DiscoverComponent();
                dcomp.startDiscovery(neId, mapperDO, resourcetype, true, serviceName);
            } else if (dataRetrievalGroupId != null) {
                // The resource type comes from a column that depends on the configuration table.
                // Tables other than the three checked leave it null.
                String resourceType = null;
                Criteria criteria = new Criteria(new Column("DataRetrievalRelation", "DATARETRIEVALGROUPID"), dataRetrievalGroupId, 0);
                DataObject dataRetrievalRelation = DiscoveryUtil.getPersistence().get("DataRetrievalRelation", criteria);
                if (componentConfigurationRow.getTableName().equals("ServiceConfiguration")) {
                    resourceType = (String) componentConfigurationRow.get("SERVICENAME");
                } else if (componentConfigurationRow.getTableName().equals("NetworkComponentConfiguration")) {
                    resourceType = (String) componentConfigurationRow.get("COMPONENTTYPE");
                } else if (componentConfigurationRow.getTableName().equals("InterfaceConfiguration")) {
                    resourceType = (String) componentConfigurationRow.get("INTERFACEPERSONALITY");
                }
                DiscoverComponent dcomp = new DiscoverComponent();
                Iterator it = dataRetrievalRelation.getRows("DataRetrievalRelation");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    dcomp.startDiscovery(neId, row, resourceType, false, serviceName);
                }
            }
        } catch (DataAccessException dae) {
            throw new TopoException(dae.getMessage(), dae);
        } catch (Exception re) {
            throw new TopoException(re.getMessage(), re);
        }
    }

    /**
     * Unpacks the component request from prop and passes it to DiscoverComponent. The casts run
     * before the try, so a null prop or a value of the wrong type fails without being wrapped in
     * TopoException. A missing key is passed on as null.
     */
    public void discoverComponent(final Long neId, final HashMap prop) throws TopoException {

        final String personality = (String) prop.get("Personality");
        final String protocol = (String) prop.get("Protocol");
        final String operation = (String) prop.get("Operation");
        final HashMap indexColumns = (HashMap) prop.get("Index");
        final List connectionList = (List) prop.get("ConnectionList");
        try {
            DiscoverComponent dcomp = new DiscoverComponent();
            dcomp.startDiscovery(neId, personality, operation, protocol, indexColumns, connectionList);
        } catch (Exception te) {
            throw new TopoException(te.getMessage(), te);
        }
    }
}
