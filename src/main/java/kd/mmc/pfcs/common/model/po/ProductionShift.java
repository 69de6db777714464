/*
 * Holds one shift row of a calendar day. ConvertObjectHelper converts it field by field from the
 * property named in each annotation.
 */
package kd.mmc.pfcs.common.model.po;

import java.math.BigDecimal;

import kd.mmc.pfcs.common.annotation.ConvertPropertyConfig;

/**
 * 产能调整日历中某一天的班次明细，时间为距零点的秒数。
 */
public class ProductionShift {

    @ConvertPropertyConfig(fieldId = "shiftwork")
    private Long shiftWork;

    /**
     * The start and end times are boxed Integers, so a missing time stays null rather than 0.
     * Callers must check for null before doing arithmetic on them.
     */
    @ConvertPropertyConfig(fieldId = "workstarttime")
    private Integer workStartTime;

    @ConvertPropertyConfig(fieldId = "workendtime")
    private Integer workEndTime;

    /**
     * timeNum is a BigDecimal and stays null when the row has no value. It is stored next to the
     * two times, and nothing here computes it from them.
     */
    @ConvertPropertyConfig(fieldId = "timenum")
    private BigDecimal timeNum;

    /**
     * A null cross value when loading leaves this flag false.
     */
    @ConvertPropertyConfig(fieldId = "cross")
    private boolean cross;

    public Long getShiftWork() {
        return shiftWork;
    }

    public void setShiftWork(Long shiftWork) {
        this.shiftWork = shiftWork;
    }

    public Integer getWorkStartTime() {
        return workStartTime;
    }

    public void setWorkStartTime(Integer workStartTime) {
        this.workStartTime = workStartTime;
    }

    public Integer getWorkEndTime() {
        return workEndTime;
    }

    public void setWorkEndTime(Integer workEndTime) {
        this.workEndTime = workEndTime;
    }

    public BigDecimal getTimeNum() {
        return timeNum;
    }

    public void setTimeNum(BigDecimal timeNum) {
        this.timeNum = timeNum;
    }

    public boolean getCross() {
        return cross;
    }

    public void setCross(boolean cross) {
        this.cross = cross;
    }
}
