/* Stand-in for the server framework's tree manager. */
package com.adventnet.tree.manager;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tree.TreeException;
import com.adventnet.tree.TreeManagerUtility;

import java.util.List;

public class TreeManagerImpl {
    private final DataObject definition;

    public TreeManagerImpl(DataObject definition) throws MetaDataException {
        if (definition == null || !definition.containsTable("TreeDefinition")) {
            throw new MetaDataException("Not a tree definition: " + definition);
        }
        this.definition = definition;
    }

    /** A Resources query whose criteria select the key's ancestors; its rows come nearest first. */
    public SelectQuery getAncestorQuery(Row identifier, Row key) throws TreeException {
        List<Long> ancestors = TreeManagerUtility.getRelatives(definition, identifier, (Long) key.get("RESOURCEID"), true, -1);
        long[] ids = ancestors.stream().mapToLong(Long::longValue).toArray();
        SelectQueryImpl query = new SelectQueryImpl(new Table("Resources"));
        query.addSelectColumn(new Column("Resources", "*"));
        query.setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), ids, 8));
        query.setOrder(new Column("Resources", "RESOURCEID"), ids);
        return query;
    }
}
