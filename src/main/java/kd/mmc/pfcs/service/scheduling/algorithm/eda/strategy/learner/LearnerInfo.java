/*
 * Holds precomputed relations for a learner: which lines serve each order, which orders each line
 * holds, a due value per order and, per key, a sorted map from an index to a BigDecimal capacity.
 * It has no logic. The setters store the given map references and the getters return them, so
 * callers share the same maps. isBatch has no accessor and is read or written directly.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.learner;

import java.math.BigDecimal;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

public class LearnerInfo {
    public Map<Long, Set<Long>> linesByOrder;
    public Map<Long, Set<Long>> ordersByLine;
    public Map<Long, Long> dueByOrder;
    /**
     * The inner NavigableMap is sorted by its Long index, so callers can use floor or ceiling
     * lookups on it.
     */
    public Map<Long, NavigableMap<Long, BigDecimal>> capUpToIndex;
    public boolean isBatch;

    public void setLinesByOrder(Map<Long, Set<Long>> linesByOrder) {
        this.linesByOrder = linesByOrder;
    }

    public void setOrdersByLine(Map<Long, Set<Long>> ordersByLine) {
        this.ordersByLine = ordersByLine;
    }

    public void setDueByOrder(Map<Long, Long> dueByOrder) {
        this.dueByOrder = dueByOrder;
    }

    public void setCapUpToIndex(Map<Long, NavigableMap<Long, BigDecimal>> capUpToIndex) {
        this.capUpToIndex = capUpToIndex;
    }

    public Map<Long, Set<Long>> getLinesByOrder() {
        return linesByOrder;
    }

    public Map<Long, Set<Long>> getOrdersByLine() {
        return ordersByLine;
    }

    public Map<Long, Long> getDueByOrder() {
        return dueByOrder;
    }

    public Map<Long, NavigableMap<Long, BigDecimal>> getCapUpToIndex() {
        return capUpToIndex;
    }


}
