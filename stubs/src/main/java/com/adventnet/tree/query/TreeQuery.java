/* Stand-in for the server framework's tree query: a select query compiled against a tree definition. */
package com.adventnet.tree.query;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

public interface TreeQuery extends SelectQuery {
    void compile(DataObject treeDefinition) throws QueryConstructionException;
}
