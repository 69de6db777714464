/*
 * Records one existing capacity occupation on a production line, with an optional shift id and
 * start and end times in milliseconds. It does not override equals or hashCode, so hash-based sets
 * such as LineDecodeContext.handledInit compare instances by identity.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.decoder;

import kd.mmc.pfcs.service.scheduling.model.capacity.OccupiedCapacity;

/**
 * InitResources<br>
 * [占用]
 */
public class InitResources {
    /**
     * 生产线id
     */
    private Long productionLineId;

    /**
     * 占用信息
     */
    private OccupiedCapacity occupy;

    /**
     * 班次Id
     */
    private Long shiftId;
    /**
     * 开始时间 毫秒时间戳
     */
    private Long ocStartTime;
    /**
     * 结束时间 毫秒时间戳
     */
    private Long ocEndTime;

    /**
     * Leaves shiftId, ocStartTime and ocEndTime null. Unboxing them into long before a setter has
     * run throws a NullPointerException.
     */
    public InitResources(Long productionLineId, OccupiedCapacity occupy) {
        this.productionLineId = productionLineId;
        this.occupy = occupy;
    }

    public void setProductionLineId(Long productionLineId) {
        this.productionLineId = productionLineId;
    }

    public Long getProductionLineId() {
        return productionLineId;
    }

    public void setOccupy(OccupiedCapacity occupy) {
        this.occupy = occupy;
    }

    public OccupiedCapacity getOccupy() {
        return occupy;
    }

    public void setShiftId(Long shiftId) {
        this.shiftId = shiftId;
    }

    public Long getShiftId() {
        return shiftId;
    }

    public void setOcStartTime(Long ocStartTime) {
        this.ocStartTime = ocStartTime;
    }

    public Long getOcStartTime() {
        return ocStartTime;
    }

    public void setOcEndTime(Long ocEndTime) {
        this.ocEndTime = ocEndTime;
    }

    public Long getOcEndTime() {
        return ocEndTime;
    }
}
