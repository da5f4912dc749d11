/*
 * Stand-in for the server framework's tree utility. A tree is defined by its TreeDefinition row:
 * the node table, the column that names the tree in it, and its id and parent id columns.
 */
package com.adventnet.tree;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public final class TreeManagerUtility {
    private TreeManagerUtility() {
    }

    public static DataObject getTreeDefinition(String treeName) throws TreeException {
        try {
            Row key = new Row("TreeDefinition");
            key.set("TREENAME", treeName);
            DataObject definition = ((Persistence) BeanUtil.lookup("Persistence")).get("TreeDefinition", key);
            if (!definition.containsTable("TreeDefinition")) {
                throw new TreeException("No tree named " + treeName, null);
            }
            return definition;
        } catch (TreeException e) {
            throw e;
        } catch (Exception e) {
            throw new TreeException(e.getMessage(), e);
        }
    }

    /**
     * The ids of the node's ancestors, nearest first, or of the node and its descendants down to
     * depth levels (all of them for a negative depth), in the tree that identifier names.
     */
    public static List<Long> getRelatives(DataObject definition, Row identifier, Long id, boolean ancestors, int depth) throws TreeException {
        try {
            Row def = definition.getFirstRow("TreeDefinition");
            String tree = (String) def.get("TREECOLUMN");
            String from = ancestors ? (String) def.get("IDCOLUMN") : (String) def.get("PARENTCOLUMN");
            String to = ancestors ? (String) def.get("PARENTCOLUMN") : (String) def.get("IDCOLUMN");
            String sql = "SELECT \"" + to + "\" FROM \"" + def.get("NODETABLE") + "\" WHERE \"" + tree + "\" = ? AND \"" + from + "\" = ?";
            List<Long> result = new ArrayList<>();
            List<Long> level = new ArrayList<>();
            level.add(id);
            if (!ancestors) {
                result.add(id);
            }
            for (int d = 0; !level.isEmpty() && (depth < 0 || d < depth); d++) {
                List<Long> next = new ArrayList<>();
                for (Long node : level) {
                    List params = new ArrayList();
                    params.add(identifier.get(tree));
                    params.add(node);
                    for (Object[] row : RelationalAPI.select(sql, params)) {
                        Long relative = (Long) row[0];
                        if (relative != null && !result.contains(relative)) {
                            next.add(relative);
                            result.add(relative);
                        }
                    }
                }
                level = next;
            }
            return result;
        } catch (Exception e) {
            throw new TreeException(e.getMessage(), e);
        }
    }
}
