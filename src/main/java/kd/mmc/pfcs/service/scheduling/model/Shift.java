/*
 * Describes one occurrence of a shift on a date, linked to the shift definition it comes from. It
 * carries begin and end instants in milliseconds, a working duration and a per-day initial
 * resource value.
 */
package kd.mmc.pfcs.service.scheduling.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 班次
 */
public class Shift {

    /**
     * Several Shift objects on different dates can share one shiftRealId while each has its own
     * shiftId.
     */
    private long shiftId; // 班次实例id
    private long shiftRealId; // 班次定义id
    private Date shiftDate; // 班次所属日期
    private long initialResource; // 当天初始物料
    /**
     * Plain long milliseconds, so nothing checks that begin precedes end or that both fall on
     * shiftDate.
     */
    private long beginTime; // 开始时间（毫秒）
    private long endTime; // 结束时间（毫秒）
    /**
     * Stored on its own rather than derived from endTime minus beginTime. Its unit is not fixed by
     * this class.
     */
    private BigDecimal workTime; // 工作时长

    public long getShiftId() {
        return shiftId;
    }

    public void setShiftId(long shiftId) {
        this.shiftId = shiftId;
    }

    public long getShiftRealId() {
        return shiftRealId;
    }

    public void setShiftRealId(long shiftRealId) {
        this.shiftRealId = shiftRealId;
    }

    public Date getShiftDate() {
        return shiftDate;
    }

    public void setShiftDate(Date shiftDate) {
        this.shiftDate = shiftDate;
    }

    public long getInitialResource() {
        return initialResource;
    }

    public void setInitialResource(long initialResource) {
        this.initialResource = initialResource;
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
