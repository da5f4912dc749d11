/* Stand-in for the server framework's select query. */
package com.adventnet.ds.query;

import java.util.List;

/**
 * The framework's interface has more methods than these, such as sort columns.
 */
public interface SelectQuery {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void setLock(boolean lock);

    List getSelectColumns();

    List getTableList();

    List getJoins();
}
