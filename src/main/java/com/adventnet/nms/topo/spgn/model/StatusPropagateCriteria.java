package com.adventnet.nms.topo.spgn.model;

import com.adventnet.nms.topo.TopoException;
import com.adventnet.persistence.Row;

import java.util.List;

/**
 * The resources a resource's status is propagated from. The classes are the users', named by
 * SPCCLASSNAME in the StatusPropagateCriteria table; they need a no-argument constructor.
 */
public interface StatusPropagateCriteria {

    /**
     * The RESOURCEIDs, as Long, related to the resource of the row.
     */
    List getIDsToPropagate(Row row) throws TopoException;
}
