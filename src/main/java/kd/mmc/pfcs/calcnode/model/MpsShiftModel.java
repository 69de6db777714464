/*
 * Holds one shift's start and end times, its work time and a remaining capacity that starts equal
 * to the work time. It can be read from a shift inside a work calendar or from a standalone shift,
 * and the two sources use different property names.
 */
package kd.mmc.pfcs.calcnode.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 班次类
 */
public class MpsShiftModel {

    //班次id
    private long shiftId;
    //上班起始时间
    private long beginTime;
    //上班结束时间
    private long endTime;
    //工时
    private BigDecimal workTime;
    //剩余工时
    private BigDecimal RemainingCapacity;

    /**
     *
     * @param dynamicObject 班次对象
     * @param isClasssys 是否为工作日历中的班次 true：工作日历中的  false 独立班次
     */
    public MpsShiftModel(DynamicObject dynamicObject,Boolean isClasssys) {
        // Start and end use the same keys for both sources. Only the work time and the shift
        // reference differ.
        this.beginTime = dynamicObject.getLong("workstarttime");
        this.endTime = dynamicObject.getLong("workendtime");
        if (isClasssys){
            this.workTime = dynamicObject.getBigDecimal("worktime");
            // A missing shift reference leaves shiftId at 0 rather than failing.
            if (dynamicObject.getDynamicObject("workshift")==null){
                this.shiftId = 0L;
            }else {
                this.shiftId = dynamicObject.getDynamicObject("workshift").getLong("id");
            }
        }else {
            // A standalone shift takes its hours from timenum and its reference from shitfwork.
            this.workTime = dynamicObject.getBigDecimal("timenum");
            if (dynamicObject.getDynamicObject("shitfwork")==null){
                this.shiftId = 0L;
            }else {
                this.shiftId = dynamicObject.getDynamicObject("shitfwork").getLong("id");
            }
        }
        // Capacity starts at the full work time. Callers lower it through setRemainingCapacity.
        this.RemainingCapacity = workTime;
    }

    /**
     * Leaves the times and shiftId at 0 and both amounts null until the setters are called.
     */
    public MpsShiftModel() {
    }

    public BigDecimal getRemainingCapacity() {
        return RemainingCapacity;
    }

    public void setRemainingCapacity(BigDecimal remainingCapacity) {
        RemainingCapacity = remainingCapacity;
    }

    public long getShiftId() {
        return shiftId;
    }

    public void setShiftId(long shiftId) {
        this.shiftId = shiftId;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public BigDecimal getWorkTime() {
        return workTime;
    }

    public void setWorkTime(BigDecimal workTime) {
        this.workTime = workTime;
    }
}
