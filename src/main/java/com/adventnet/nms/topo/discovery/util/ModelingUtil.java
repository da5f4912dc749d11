/*
 * Builds unsaved DataObjects for new resources. getDefaultDataObject lays out one empty row for
 * each table of a personality, and getAddress appends an address row. Each draws a fresh id from a
 * database sequence through a plain JDBC query. Nothing here writes to storage: callers fill in
 * the rows and add them.
 */
package com.adventnet.nms.topo.discovery.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;

/**
 * Models resources before they are added: a resource gets its RESOURCEID, and an address its
 * ADDRESSID, from a database sequence.
 */
public class ModelingUtil {

    /**
     * One new row for each table of the personality, all with one new RESOURCEID.
     */
    public static DataObject getDefaultDataObject(String personality) throws Exception {
        // The id is drawn before the personality is checked, so an unknown personality still uses
        // up a sequence value.
        Long resourceId = nextValue("RESOURCEID_SEQ");
        DataObject tables = DiscoveryUtil.getPersistence().get("PersonalityTable",
                new Criteria(new Column("PersonalityTable", "PERSONALITYNAME"), personality, 0));
        if (!tables.containsTable("PersonalityTable")) {
            throw new IllegalArgumentException("Unknown personality " + personality);
        }
        DataObject dobj = DiscoveryUtil.getPersistence().constructDataObject();
        Iterator it = tables.getRows("PersonalityTable");
        while (it.hasNext()) {
            Row row = new Row((String) ((Row) it.next()).get("TABLENAME"));
            // All rows share one RESOURCEID, so together they form a single resource across its
            // tables.
            row.set("RESOURCEID", resourceId);
            dobj.addRow(row);
        }
        return dobj;
    }

    /**
     * Adds an IPv4Address row for the address to the DataObject and returns its new ADDRESSID.
     */
    public static Object getAddress(DataObject dobj, String address, Object addressProperties) throws Exception {
        Long addressId = nextValue("ADDRESSID_SEQ");
        Row row = new Row("IPv4Address");
        row.set("ADDRESSID", addressId);
        row.set("ADDRESS", address);
        dobj.addRow(row);
        return addressId;
    }

    private static Long nextValue(String sequence) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + sequence)) {
            // The result is expected to hold exactly one row with the next value.
            rs.next();
            return new Long(rs.getLong(1));
        }
    }
}
