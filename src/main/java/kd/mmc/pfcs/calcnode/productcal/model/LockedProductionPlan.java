/*
 * Holds one locked production plan as a plain data record: the plan id, the material, a start and
 * end time, the batch size and batch duration, the production line and the shift. The fields are
 * set either through the all-arguments constructor or through the setters, and the class has no
 * logic of its own.
 */
package kd.mmc.pfcs.calcnode.productcal.model;

import java.math.BigDecimal;
import java.util.Date;

public class LockedProductionPlan {
    /**
     * Every field is a boxed type, so any of them can be null. A record built with the no-argument
     * constructor keeps all of them null until the setters are called.
     */
    private Long planId;
    private Long material; // 物料
    private Date startTime;
    private Date endTime;
    private BigDecimal batchSize; // 批次数量
    private BigDecimal batchDuration; // 单批次耗时（小时）
    private Long productionLineId; // 生产线
    private Long shiftId; // 班次（日期 + 班组）

    public LockedProductionPlan() {
    }

    /**
     * Each argument is stored exactly as given, with no checks. Nothing here verifies that endTime
     * falls after startTime or that the quantities are positive. The Date arguments are kept by
     * reference, so changing those Date objects later also changes this plan.
     */
    public LockedProductionPlan(Long planId, Long material, Date startTime, Date endTime, BigDecimal batchSize, BigDecimal batchDuration, Long productionLineId, Long shiftId) {
        this.planId = planId;
        this.material = material;
        this.startTime = startTime;
        this.endTime = endTime;
        this.batchSize = batchSize;
        this.batchDuration = batchDuration;
        this.productionLineId = productionLineId;
        this.shiftId = shiftId;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public BigDecimal getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(BigDecimal batchSize) {
        this.batchSize = batchSize;
    }

    public BigDecimal getBatchDuration() {
        return batchDuration;
    }

    public void setBatchDuration(BigDecimal batchDuration) {
        this.batchDuration = batchDuration;
    }

    public Long getProductionLineId() {
        return productionLineId;
    }

    public void setProductionLineId(Long productionLineId) {
        this.productionLineId = productionLineId;
    }

    public Long getShiftId() {
        return shiftId;
    }

    public void setShiftId(Long shiftId) {
        this.shiftId = shiftId;
    }
}
