package com.adventnet.nms.topo.internal;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TopoBeanTest {

    static TopoBean bean;
    static Persistence persistence;

    @BeforeAll
    static void initialize() throws Exception {
        bean = new TopoBean();
        bean.initialize(null);
        persistence = (Persistence) BeanUtil.lookup("Persistence");
    }

    static Row key(String table, long id) {
        Row key = new Row(table);
        key.set("RESOURCEID", id);
        return key;
    }

    @Test
    void addsReadsAndDeletesANetworkElement() throws Exception {
        DataObject dobj = new WritableDataObject();
        Row resource = key("Resources", 500001L);
        resource.set("DISPLAYTYPE", "NetworkElement");
        dobj.addRow(resource);
        dobj.addRow(key("NetworkElement", 500001L));
        dobj.addRow(key("ManagedResource", 500001L));
        dobj.set("NetworkElement", "NETWORKELEMENTNAME", "ne-one");
        bean.addResource(dobj);

        Row stored = persistence.get("Resources", key("Resources", 500001L)).getFirstRow("Resources");
        assertEquals("500001", stored.get("RESOURCENAME"));
        assertTrue(stored.get("CREATIONTIME") instanceof Long);
        assertEquals("ne-one", persistence.get("NetworkElement", key("Resources", 500001L)).getFirstValue("NetworkElement", "NETWORKELEMENTNAME"));
        assertTrue(bean.getResource(key("Resources", 500001L)).containsTable("Resources"));
        assertTrue(bean.isResourcePresent(key("Resources", 500001L)));

        bean.deleteResource(key("Resources", 500001L));
        assertFalse(persistence.get("Resources", key("Resources", 500001L)).containsTable("Resources"));
        assertFalse(persistence.get("NetworkElement", key("Resources", 500001L)).containsTable("NetworkElement"));
        assertFalse(bean.isResourcePresent(key("Resources", 500001L)));
    }
}
