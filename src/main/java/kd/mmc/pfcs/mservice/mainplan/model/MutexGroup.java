/*
 * Mutable state for one line-sharing pool, which SupplyManager updates as quantity is scheduled.
 */
package kd.mmc.pfcs.mservice.mainplan.model;

import java.math.BigDecimal;

/**
 * 互斥组，存放互斥组最后一次排产时使用的资源及剩余的可用产能
 */
public class MutexGroup {
    /**
     * SupplyManager uses this as the from side when it looks up changeover loss.
     */
    private long latestUsedResourceId;
    /**
     * Measured in seconds. SupplyManager may set it to zero and treats zero as exhausted.
     */
    private BigDecimal remainingCapacity;

    public MutexGroup(long latestUsedResourceId, BigDecimal remainingCapacity) {
        this.latestUsedResourceId = latestUsedResourceId;
        this.remainingCapacity = remainingCapacity;
    }

    public long getLatestUsedResourceId() {
        return latestUsedResourceId;
    }

    public void setLatestUsedResourceId(long latestUsedResourceId) {
        this.latestUsedResourceId = latestUsedResourceId;
    }

    public BigDecimal getRemainingCapacity() {
        return remainingCapacity;
    }

    public void setRemainingCapacity(BigDecimal remainingCapacity) {
        this.remainingCapacity = remainingCapacity;
    }
}
