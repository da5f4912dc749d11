/*
 * Answers containment questions from BaseTopoTreeNode rows read through the Persistence bean.
 * getAllAscendants climbs the tree by calling getParent once per level, and each call is a
 * separate lookup filtered by container and resource, so a chain n levels deep costs n+1 queries.
 * The shared instance holds no state between calls.
 */
package com.adventnet.nms.topo;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.nms.topo.discovery.util.DiscoveryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The containment of resources, stored once as BaseTopoTreeNode rows: one tree for each
 * CONTAINERNAME, each row naming the PARENTID of its RESOURCEID.
 */
public class ResourceContainment {

    private static final ResourceContainment INSTANCE = new ResourceContainment();

    public static ResourceContainment getInstance() {
        return INSTANCE;
    }

    /**
     * The ids of the resource's containers, walking upward, nearest first.
     */
    public List getAllAscendants(long id, String containerName) throws TopoException {
        List ascendants = new ArrayList();
        try {
            Long parentId = getParent(id, containerName);
            // The contains check ends the climb on a cycle: if A's parent is B and B's parent is
            // A, asking for A returns [B, A] and stops.
            while (parentId != null && !ascendants.contains(parentId)) {
                ascendants.add(parentId);
                parentId = getParent(parentId.longValue(), containerName);
            }
            return ascendants;
        } catch (DataAccessException e) {
            throw new TopoException(e.getMessage(), e);
        }
    }

    private Long getParent(long id, String containerName) throws DataAccessException, TopoException {
        Criteria criteria = new Criteria(new Column("BaseTopoTreeNode", "CONTAINERNAME"), containerName, 0)
                .and(new Criteria(new Column("BaseTopoTreeNode", "RESOURCEID"), new Long(id), 0));
        DataObject node = DiscoveryUtil.getPersistence().get("BaseTopoTreeNode", criteria);
        // The first matching row's PARENTID is returned, and a null here ends the climb in
        // getAllAscendants.
        return (Long) node.getFirstValue("BaseTopoTreeNode", "PARENTID");
    }
}
