/*
 * Looks up the GroupingAPI bean on each call and rewraps any lookup failure as a GroupingException
 * that keeps its message and cause.
 */
package com.adventnet.nms.topo.spgn.internal;

import com.adventnet.grouping.GroupingAPI;
import com.adventnet.grouping.GroupingException;
import com.adventnet.mfw.bean.BeanUtil;

/**
 * Gives status propagation the grouping of resources.
 */
public class StatusPropagationHandler {

    public static GroupingAPI getGroupAPI() throws GroupingException {
        try {
            return (GroupingAPI) BeanUtil.lookup("GroupingAPI");
        } catch (Exception e) {
            throw new GroupingException(e.getMessage(), e);
        }
    }
}
