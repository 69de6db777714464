/*
 * Models the capacity of one shift as a time span and a remaining amount, with flags for whether
 * the span is taken by a resource or already scheduled. An instance is built either from a Shift,
 * taking its begin time, end time and duration, or from an existing instance with a new span. The
 * second form keeps the shift, the occupied capacity and the scheduled flag. isAvailable needs
 * both flags false and remaining capacity above zero. resetStartTime pulls the start back from the
 * end, so scheduling can work from the end of the span backwards.
 */
package kd.mmc.pfcs.service.scheduling.model.capacity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.id.ID;
import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.service.scheduling.model.Shift;
import kd.mmc.pfcs.service.scheduling.util.SchedulingUtils;

/**
 * 班次产能：以班次为维度的产能模型
 * 注：班次产能根据班次产生
 */
public class ShiftCapacity {

    /* 班次产能的唯一标识 */
    private final long id;

    /* 来源班次产能的id */
    private long sourceId;

    /* 排程结束时间 */
    private Date endTime;

    /* 排程开始时间 */
    private Date startTime;

    /* 班次 */
    private final Shift shift;

    /* 产能是否被资源占用 */
    private boolean resourceOccupied;

    /* 产能是否已经排程 */
    private boolean scheduledOccupied;

    /* 剩余产能 */
    private BigDecimal remainingCapacity;

    /* 占用产能 */
    private OccupiedCapacity occupiedCapacity;

    /**
     * Creates a piece of an existing shift capacity with its own new id. resourceOccupied starts
     * false and sourceId starts at 0 unless they are set afterwards. Remaining capacity is
     * recomputed from the new start and end only if the source still had some left. So a source
     * with 0 remaining gives a piece with 0 remaining, whatever its span.
     */
    public ShiftCapacity(ShiftCapacity shiftCapacity, Date startTime, Date endTime) {

        this.id = ID.genLongId();
        this.endTime = endTime;
        this.startTime = startTime;
        this.shift = shiftCapacity.getShift();
        this.occupiedCapacity = shiftCapacity.getOccupiedCapacity();
        this.scheduledOccupied = shiftCapacity.isScheduledOccupied();
        this.remainingCapacity = shiftCapacity.getRemainingCapacity();

        if (this.remainingCapacity.compareTo(BigDecimal.ZERO) > 0) {
            this.remainingCapacity = SchedulingUtils.calculateDuration(startTime.getTime(), endTime.getTime());
        }

    }

    public ShiftCapacity(Shift shift) {
        this.shift = shift;
        this.id = ID.genLongId();
        this.endTime = new Date(shift.getEndTime());
        this.startTime = new Date(shift.getBeginTime());
        this.remainingCapacity = SchedulingUtils.calculateDuration(shift);
    }

    public long getId() {
        return id;
    }

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isScheduledOccupied() {
        return scheduledOccupied;
    }

    public void setScheduledOccupied(boolean scheduledOccupied) {
        this.scheduledOccupied = scheduledOccupied;
    }

    public boolean isResourceOccupied() {
        return resourceOccupied;
    }

    public void setResourceOccupied(boolean resourceOccupied) {
        this.resourceOccupied = resourceOccupied;
    }

    public Shift getShift() {
        return shift;
    }

    public BigDecimal getRemainingCapacity() {
        return remainingCapacity;
    }

    public void setRemainingCapacity(BigDecimal remainingCapacity) {
        this.remainingCapacity = remainingCapacity;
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

    public OccupiedCapacity getOccupiedCapacity() {
        return occupiedCapacity;
    }

    public void setOccupiedCapacity(OccupiedCapacity occupiedCapacity) {
        this.occupiedCapacity = occupiedCapacity;
    }

    public long getShiftId() {
        return shift.getShiftId();
    }


    public Date getShiftDate() {
        return shift.getShiftDate();
    }

    public boolean isAvailable() {
        return !isScheduledOccupied() && !isResourceOccupied() && remainingCapacity.compareTo(BigDecimal.ZERO) > 0;
    }


    /**
     * <p>将开始时间重置为结束时间往前推剩余产能秒数</p>
     * <p>使能够达到从后向前进行排程</p>
     */
    public void resetStartTime() {
        // intValue drops any fraction, so 3600.7 becomes 3600; with an end of 10:00:00 the start
        // moves to 09:00:00. Zero or negative capacity leaves the start unchanged.
        int seconds = this.remainingCapacity.intValue();
        if (seconds > 0) {
            this.startTime = DateUtils.addSecond(this.endTime, -seconds);
        }
    }
}
