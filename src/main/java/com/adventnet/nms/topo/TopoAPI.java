/*
 * Declares the topology service. It stores, reads, updates and deletes resources as DataObjects,
 * locks them and updates their status. It also starts or stops discovery for all configurations,
 * for one address configuration row, or for one resource id. Every method reports failure through
 * TopoException.
 */
package com.adventnet.nms.topo;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Map;

/**
 * The topology API: resources, their status and locks, and the discovery of networks and
 * network elements.
 */
public interface TopoAPI {

    void lockResources(List rows) throws TopoException;

    DataObject lockAndGetResource(Row key) throws TopoException;

    void startDiscovery() throws TopoException;

    /**
     * With true, only address configurations whose DISCOVER_ON_STARTUP is true are started; the
     * no-argument form also starts those with it false.
     */
    void startDiscovery(boolean serverStartup) throws TopoException;

    /**
     * Takes an AddressConfiguration row and schedules its discovery under the task name
     * "Discovery-" followed by its ADDRESSID.
     */
    void startDiscovery(Row addrConfig) throws TopoException;

    /**
     * Unschedules every configured discovery; a second call only logs that nothing was scheduled.
     */
    void stopDiscovery() throws TopoException;

    void startNetworkElementDiscovery(Row addrConfig) throws TopoException;

    void startNetworkDiscovery(long resourceId) throws TopoException;

    /**
     * Unschedules the discovery of the network's address configuration; startNetworkDiscovery with
     * the same id schedules it again.
     */
    void stopNetworkDiscovery(long resourceId) throws TopoException;

    void startNetworkElementDiscovery(long resourceId) throws TopoException;

    void refreshDiscovery(long resourceID) throws TopoException;

    DataObject addResourceInNewTransaction(DataObject dao) throws TopoException;

    DataObject addDOInNewTransaction(DataObject dao) throws TopoException;

    DataObject addResource(DataObject dao) throws TopoException;

    DataObject getResource(Row row) throws TopoException;

    boolean isResourcePresent(Row row) throws TopoException;

    DataObject getResources(List rows) throws TopoException;

    DataObject getResources(SelectQuery query) throws TopoException;

    DataObject getNetworkElements(String netName) throws TopoException;

    DataObject getNEInterfaces(String netName) throws TopoException;

    DataObject getNEComponents(String neName) throws TopoException;

    DataObject getAllGroups() throws TopoException;

    DataObject updateResourceInNewTransaction(DataObject dao) throws TopoException;

    DataObject updateResource(DataObject dao) throws TopoException;

    DataObject updateResources(SelectQuery query, Map attributes) throws TopoException;

    void updateStatus(DataObject statusInfos) throws TopoException;

    void setContactState(Row row, boolean state) throws TopoException;

    void deleteResource(Row row) throws TopoException;

    void deleteResources(Criteria criteria) throws TopoException;

    int getReflectedStatus(Row row) throws TopoException;

    boolean isManaged(Row row) throws TopoException;
}
