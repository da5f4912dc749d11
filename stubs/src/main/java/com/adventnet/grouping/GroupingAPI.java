/*
 * Stand-in for the server framework's grouping: a resource is in the groups whose GroupMetaData
 * rows name it by RESOURCEID; COLUMNVALUE holds the group's RESOURCEID as text.
 */
package com.adventnet.grouping;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

public class GroupingAPI {
    /** The GroupMetaData rows of the groups the resource is in, or null when there are none. */
    public DataObject getGroups(Row resource) throws GroupingException {
        try {
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject groups = persistence.get("GroupMetaData", new Criteria(new Column("GroupMetaData", "RESOURCEID"), resource.get("RESOURCEID"), 0));
            return groups.containsTable("GroupMetaData") ? groups : null;
        } catch (Exception e) {
            throw new GroupingException(e.getMessage(), e);
        }
    }
}
