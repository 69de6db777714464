/*
 * Pairs a surplus quantity with the scheduling result that produced it. Both fields stay null
 * until the setters are called, so readers must allow for null.
 */
package kd.mmc.pfcs.service.scheduling.model.capacity;

import java.math.BigDecimal;

import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;

/**
 * 多余产能
 */
public class SurplusCapacity {
    /* 多余数量 */
    private BigDecimal surplusQty;

    /* 排程结果 */
    private SchedulingResult schedulingResult;

    public BigDecimal getSurplusQty() {
        return surplusQty;
    }

    public void setSurplusQty(BigDecimal surplusQty) {
        this.surplusQty = surplusQty;
    }

    public SchedulingResult getSchedulingResult() {
        return schedulingResult;
    }

    public void setSchedulingResult(SchedulingResult schedulingResult) {
        this.schedulingResult = schedulingResult;
    }
}
