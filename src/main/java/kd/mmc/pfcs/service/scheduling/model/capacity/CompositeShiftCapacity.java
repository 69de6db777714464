/*
 * Tracks capacity, in seconds, across a run of consecutive ShiftCapacity objects and treats them
 * as one block that can be consumed forward or backward. A cursor (shiftIndex) plus a current
 * window (startTime, endTime) mark where the next forward consumption starts. Forward consumption
 * moves the cursor and can report each occupied sub-range to a callback. Backward consumption eats
 * capacity from the last shift toward the cursor. Both write remaining capacity and boundary times
 * straight onto the wrapped ShiftCapacity objects. Many getters read only the shift under the
 * cursor, but remaining capacity is summed over every shift.
 */
package kd.mmc.pfcs.service.scheduling.model.capacity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.service.scheduling.model.Shift;

/**
 * 组合班次，便于计算
 */
public class CompositeShiftCapacity {

    /**
     * 班次索引
     */
    private int shiftIndex = 0;

    /**
     * 当前班次的结束时间
     */
    private Date endTime;

    /**
     * 当前班次的开始时间
     */
    private Date startTime;

    /**
     * 最后班次的结束时间
     */
    private Date lastShiftEndTime;

    /**
     * Held by reference, not copied: every consumption call mutates these ShiftCapacity objects in
     * place, so the change is seen by any other holder of the same objects.
     */
    private final List<ShiftCapacity> shiftCapacities;

    /**
     * The list must be non-empty and in time order. The window starts as the first shift's start
     * and end, and lastShiftEndTime is the last shift's end, used when consumption runs past every
     * shift.
     */
    public CompositeShiftCapacity(List<ShiftCapacity> shiftCapacities) {
        this.shiftCapacities = shiftCapacities;
        ShiftCapacity shiftCapacity = shiftCapacities.get(0);
        this.endTime = shiftCapacity.getEndTime();
        this.startTime = shiftCapacity.getStartTime();
        this.lastShiftEndTime = shiftCapacities.get(shiftCapacities.size() - 1).getEndTime();
    }

    public static CompositeShiftCapacity of(ShiftCapacity shiftCapacity) {
        return new CompositeShiftCapacity(Collections.singletonList(shiftCapacity));
    }

    public int getShiftIndex() {
        return this.shiftIndex;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public Date getEndTime() {
        return this.endTime;
    }

    /**
     * The cursor moves only inside resetStartAndEndTime, so this and the delegating getters below
     * follow the shift that forward consumption last reached.
     */
    public ShiftCapacity getCurrnetShiftCapacity() {
        return shiftCapacities.get(shiftIndex);
    }

    public ShiftCapacity getShiftCapacity(int index) {
        return shiftCapacities.get(index);
    }

    public boolean isResourceOccupied() {
        return getCurrnetShiftCapacity().isResourceOccupied();
    }

    public boolean isScheduledOccupied() {
        return getCurrnetShiftCapacity().isScheduledOccupied();
    }

    public OccupiedCapacity getOccupiedCapacity() {
        return getCurrnetShiftCapacity().getOccupiedCapacity();
    }

    public Shift getShift() {
        return getCurrnetShiftCapacity().getShift();
    }

    /**
     * 获取剩余产能
     *
     * @return 所有班次剩余产能之和
     */
    public BigDecimal getRemainingCapacity() {
        // Shifts before the cursor that forward consumption drained hold zero, so they add nothing
        // to the sum.
        return shiftCapacities.stream().map(ShiftCapacity::getRemainingCapacity)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 清除剩余产能
     */
    public void clearRemainingCapacity() {
        for (ShiftCapacity shiftCapacity : shiftCapacities) {
            shiftCapacity.setRemainingCapacity(BigDecimal.ZERO);
        }
    }

    public long getShiftId() {
        return getCurrnetShiftCapacity().getShiftId();
    }

    public Date getSchedulingDate() {
        return getCurrnetShiftCapacity().getShiftDate();
    }

    /**
     * 计算剩余产能并重置开始和结束时间
     *
     * @param totalRequiredTime 总用时
     * @param forward 是否前向模式
     * @return 剩余产能
     */
    public BigDecimal calculateRemainingCapacity(BigDecimal totalRequiredTime, boolean forward) {
        // A zero or negative requirement consumes nothing and only returns the current sum.
        if (totalRequiredTime.compareTo(BigDecimal.ZERO) > 0) {
            // 消耗剩余产能
            if (forward) {
                resetStartAndEndTime(totalRequiredTime, null);
            } else {
                resetEndTime(totalRequiredTime);
            }
        }
        // 返回剩余产能
        return getRemainingCapacity();
    }


    /**
     * Takes capacity from the latest shift backward, stopping at the cursor. Drained shifts are
     * zeroed and the shortfall carries over. In the shift that absorbs the rest, its end is pulled
     * back by the consumed seconds. Example: remaining [3600, 1800] with 2400 consumed: shift 1
     * drops to 0 and 600 carries over, then shift 0 keeps 3000 and its end moves back 600 s. If
     * every shift is drained, lastShiftEndTime is left unchanged.
     */
    private void resetEndTime(BigDecimal consumedCapacity) {
        for (int i = shiftCapacities.size() - 1; i >= shiftIndex; i--) {
            ShiftCapacity shiftCapacity = shiftCapacities.get(i);
            BigDecimal shiftRemainingCapacity = shiftCapacity.getRemainingCapacity();
            // 判断当前班次的剩余产能与消耗的产能大小
            int comparison = consumedCapacity.compareTo(shiftRemainingCapacity);
            if (comparison > 0) {
                // 如果消耗的产能大于当前班次剩余产能，清除当前班次
                shiftCapacity.setRemainingCapacity(BigDecimal.ZERO);
                consumedCapacity = consumedCapacity.subtract(shiftRemainingCapacity);
            } else {
                shiftCapacity.setRemainingCapacity(shiftRemainingCapacity.subtract(consumedCapacity));
                if (comparison < 0) {
                    // intValue drops any fractional seconds before the end time is moved back.
                    Date endTime = DateUtils.addSecond(shiftCapacity.getEndTime(), -consumedCapacity.intValue());
                    shiftCapacity.setEndTime(endTime);
                    this.lastShiftEndTime = endTime;
                } else {
                    // An exact fit empties this shift, so the block now ends where the previous
                    // shift in the list ends, or at the window start if this is the first shift.
                    this.lastShiftEndTime = this.startTime;
                    if (i > 0) {
                        this.lastShiftEndTime = shiftCapacities.get(i - 1).getEndTime();
                    }
                }
                break;
            }
        }
    }

    /**
     * Consumes capacity forward from the cursor, skipping shifts that have nothing left. It treats
     * a shift's remaining capacity as the tail of that shift, so the consumed part ends at the
     * shift end minus the leftover. Each occupied piece is passed to timeRangeConsumer, if one is
     * given. The piece starts at the later of the window start and the shift start.
     */
    public void resetStartAndEndTime(BigDecimal consumedCapacity, BiConsumer<Date, Date> timeRangeConsumer) {
        for (int i = this.shiftIndex; i < shiftCapacities.size(); i++) {
            ShiftCapacity shiftCapacity = shiftCapacities.get(i);
            BigDecimal shiftRemainingCapacity = shiftCapacity.getRemainingCapacity();
            // 如果当前班次剩余产能大于0
            if (shiftRemainingCapacity.compareTo(BigDecimal.ZERO) > 0) {
                // 减去 消耗产能
                shiftRemainingCapacity = shiftRemainingCapacity.subtract(consumedCapacity);
                int comparison = shiftRemainingCapacity.compareTo(BigDecimal.ZERO);
                Date shiftStartTime = shiftCapacity.getStartTime();
                // 如果结果大于等于0,赋值给当前的产能
                if (comparison >= 0) {
                    this.shiftIndex = i;
                    shiftCapacity.setRemainingCapacity(shiftRemainingCapacity);
                    // 如果结果为0,后移到下一班开始时间
                    if (comparison == 0) {
                        this.endTime = shiftCapacity.getEndTime();
                        if (timeRangeConsumer != null) {
                            Date occupiedStartTime = this.startTime.after(shiftStartTime) ? this.startTime : shiftStartTime;
                            timeRangeConsumer.accept(occupiedStartTime, this.endTime);
                        }
                        if (this.shiftIndex < shiftCapacities.size() - 1) {
                            this.shiftIndex = i + 1;
                            this.startTime = shiftCapacities.get(this.shiftIndex).getStartTime();
                        } else {
                            this.startTime = this.endTime;
                        }
                    } else {
                        // Example: shift 08:00–12:00 with 14400 s left, consuming 3600, leaves
                        // 10800. The end becomes 12:00 minus 10800 s, which is 09:00. This is also
                        // the shift's new start and the next window start.
                        this.endTime = DateUtils.addSecond(shiftCapacity.getEndTime(), -shiftRemainingCapacity.intValue());
                        shiftCapacity.setStartTime(this.endTime);
                        if (timeRangeConsumer != null) {
                            Date occupiedStartTime = this.startTime.after(shiftStartTime) ? this.startTime : shiftStartTime;
                            timeRangeConsumer.accept(occupiedStartTime, this.endTime);
                        }
                        this.startTime = this.endTime;
                    }
                    return;
                } else {
                    // 保存当前剩余产能,找寻下个班次产能是否足够
                    if (timeRangeConsumer != null) {
                        Date occupiedStartTime = this.startTime.after(shiftStartTime) ? this.startTime : shiftStartTime;
                        timeRangeConsumer.accept(occupiedStartTime, shiftCapacity.getEndTime());
                    }
                    // The shift was too small: the rest of the shift is reported as occupied, the
                    // shift is zeroed, and the shortfall becomes the amount still to consume in
                    // the next shift.
                    consumedCapacity = shiftRemainingCapacity.negate();
                    shiftCapacity.setRemainingCapacity(BigDecimal.ZERO);
                }
            }
        }
        // 所有班次产能都不足时，从最后班次的结束时间顺延剩余的消耗
        if (consumedCapacity.compareTo(BigDecimal.ZERO) > 0) {
            // Capacity left over after the last shift is placed right after the last shift's end.
            // Example: remaining 1800 and 1200 with 4000 consumed leaves 1000, so the window
            // becomes lastShiftEndTime + 1000 s. If no shift had capacity, the whole amount is
            // placed there.
            this.shiftIndex = this.shiftCapacities.size() - 1;
            this.endTime = DateUtils.addSecond(lastShiftEndTime, consumedCapacity.intValue());
            this.startTime = this.endTime;
        }
    }

    /**
     * 是否可用（未占用产能且剩余产能 > 0）
     *
     * @return true 可用，false 不可用
     */
    public boolean isAvailable() {
        return !isResourceOccupied() &&    // 未被资源占用
                !isScheduledOccupied() &&     // 未被已排产订单占用
                getRemainingCapacity().compareTo(BigDecimal.ZERO) > 0;  // 剩余产能 > 0
    }
}
