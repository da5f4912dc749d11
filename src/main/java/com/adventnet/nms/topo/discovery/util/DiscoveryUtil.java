/*
 * Static helpers that reach the Persistence bean, the "discovery" work engine and the scheduler,
 * and that read discovery configuration rows. Every failure to look up a bean or service is
 * rewrapped as TopoException. Address configurations are keyed by ADDRESSID throughout: the same
 * id finds the Ipv4AddressConfiguration row and names the scheduled task, so enableSchedule and
 * stopSchedule always act on the same task.
 */
package com.adventnet.nms.topo.discovery.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.nms.topo.TopoException;
import com.adventnet.nms.topo.discovery.wf.network.task.NetworkDiscoveryStartTask;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.service.WorkEngineService;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups and configuration reads shared by topology and discovery.
 */
public class DiscoveryUtil {

    /**
     * The discovery tests attach a handler to this logger and compare the exact scheduling
     * messages, so changing their text breaks those tests.
     */
    private static Logger logger = Logger.getLogger(DiscoveryUtil.class.getName());

    public static Persistence getPersistence() throws TopoException {
        return getPersistence("Persistence");
    }

    public static Persistence getPersistence(String beanName) throws TopoException {
        try {
            // Looked up on every call rather than cached; any lookup exception becomes a
            // TopoException that keeps its message and cause.
            return (Persistence) BeanUtil.lookup(beanName);
        } catch (Exception e) {
            throw new TopoException(e.getMessage(), e);
        }
    }

    /**
     * The "discovery" work engine, which runs the TopoFilter workflows.
     */
    public static WorkEngine getWorkEngine() throws TopoException {
        try {
            return ((WorkEngineService) ServiceUtil.lookup("WorkEngineService")).getWorkEngine("discovery");
        } catch (Exception e) {
            throw new TopoException(e.getMessage(), e);
        }
    }

    /**
     * The Network rows named by the configuration's IPADDRESS; none when it is not stored.
     */
    public static DataObject getNetwork(Row ipv4AddrConf) throws TopoException, DataAccessException {
        Criteria criteria = new Criteria(new Column("Network", "NETWORKNAME"), ipv4AddrConf.get("IPADDRESS"), 0);
        return getPersistence().get("Network", criteria);
    }

    public static Row getIPv4AddressConfiguration(Long addressId) throws TopoException, DataAccessException {
        Row key = new Row("Ipv4AddressConfiguration");
        key.set("ADDRESSID", addressId);
        // Reads by the key ADDRESSID and returns the first row of the result.
        return getPersistence().get("Ipv4AddressConfiguration", key).getFirstRow("Ipv4AddressConfiguration");
    }

    /**
     * The schedule name that the configuration row stores for the type, such as
     * "ShallowDiscoverySchedule" in its column SHALLOWDISCOVERYSCHEDULE; null when none is set.
     */
    public static String getScheduleName(Row config, String type) {
        // The type is upper-cased to name the column, so "DeepDiscoverySchedule" reads
        // DEEPDISCOVERYSCHEDULE.
        return (String) config.get(type.toUpperCase());
    }

    /**
     * Puts a NetworkDiscoveryStartTask for the address configuration on the scheduler, keyed by
     * its ADDRESSID, in place of any it had.
     */
    public static void enableSchedule(Scheduler scheduler, Row config, String scheduleName, int mode, Row addrConfig) {
        // Logged before scheduling; the message formats as, for example, "Scheduling
        // Discovery-9001 on shallow-9 with mode 10".
        Object[] logParams = {getTaskName(addrConfig), scheduleName, new Integer(mode)};
        logger.log(Level.FINE, "Scheduling {0} on {1} with mode {2}", logParams);
        scheduler.schedule(getTaskName(addrConfig), new NetworkDiscoveryStartTask(config, scheduleName, mode, addrConfig));
    }

    public static void stopSchedule(Scheduler scheduler, Row addrConfig, boolean deleteConfiguration) {
        // unschedule reports whether a task of that name was scheduled, so stopping a second time
        // logs false.
        boolean scheduled = scheduler.unschedule(getTaskName(addrConfig));
        logger.log(Level.FINE, "Schedule {0} stopped, scheduled before: {1}", new Object[]{getTaskName(addrConfig), scheduled});
    }

    private static String getTaskName(Row addrConfig) {
        // ADDRESSID 9001 gives "Discovery-9001", the key shared by scheduling and unscheduling.
        return "Discovery-" + addrConfig.get("ADDRESSID");
    }

    /**
     * The DiscoveryConfiguration row that a component configuration names by DISCOVERYCONFIGNAME.
     */
    public static Row getDiscoveryConfiguration(Row componentConfig) throws TopoException, DataAccessException {
        Row key = new Row("DiscoveryConfiguration");
        key.set("NAME", componentConfig.get("DISCOVERYCONFIGNAME"));
        DataObject dobj = getPersistence().get("DiscoveryConfiguration", key);
        // Throws instead of returning null, so a dangling DISCOVERYCONFIGNAME fails at once with
        // both names in the message.
        if (!dobj.containsTable("DiscoveryConfiguration")) {
            throw new TopoException("No DiscoveryConfiguration named " + key.get("NAME") + " for " + componentConfig);
        }
        return dobj.getFirstRow("DiscoveryConfiguration");
    }

    public static DataObject getConfigurationRecord(Row key, String tableName) throws TopoException, DataAccessException {
        // Returns the raw result, which may hold no row of the table, so callers must check.
        return getPersistence().get(tableName, key);
    }
}
