/* Stand-in for the server framework's tree query: the Resources rows of the subtree under a key. */
package com.adventnet.tree.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tree.TreeException;
import com.adventnet.tree.TreeManagerUtility;

public class TreeQueryImpl extends SelectQueryImpl implements TreeQuery {
    private final Row identifier;
    private final Row key;
    private final int depth;

    public TreeQueryImpl(String treeName, Row identifier, Row key, int depth) {
        super(new Table("Resources"));
        this.identifier = identifier;
        this.key = key;
        this.depth = depth;
    }

    public void compile(DataObject treeDefinition) throws QueryConstructionException {
        try {
            long[] ids = TreeManagerUtility.getRelatives(treeDefinition, identifier, (Long) key.get("RESOURCEID"), false, depth)
                    .stream().mapToLong(Long::longValue).toArray();
            addSelectColumn(new Column("Resources", "*"));
            setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), ids, 8));
        } catch (TreeException e) {
            throw new QueryConstructionException(e.getMessage());
        }
    }
}
