/*
 * Holds one production line's schedulable capacity, as date-keyed lists of ShiftCapacity built in
 * date and start-time order. It also keeps running scheduling state: the work-in-progress record,
 * per-material surplus quantities, changeover counts, and scheduled materials per constraint
 * scope. Occupied time windows can split shifts into pieces. When the occupation is a scheduled
 * one, the split map replaces the stored one. For other occupations the split is temporary, and
 * restoreShiftCapacity later folds its remaining capacity back by source id. Changeover counts and
 * scheduled resources share one key scheme: a shift id, a date's epoch milliseconds, or 0 for the
 * whole horizon, chosen by ScheduleGranularity.
 */
package kd.mmc.pfcs.service.scheduling.model.capacity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.mmc.pfcs.common.enums.schedule.CapacityTypeEnum;
import kd.mmc.pfcs.common.enums.schedule.WorkHourUnitEnum;
import kd.mmc.pfcs.service.scheduling.model.Shift;
import kd.mmc.pfcs.service.scheduling.model.TimeWindow;
import kd.mmc.pfcs.service.scheduling.model.enums.ScheduleGranularity;
import kd.mmc.pfcs.service.scheduling.model.info.WipInfo;
import kd.mmc.pfcs.service.scheduling.model.manager.RuleManager;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;
import kd.mmc.pfcs.service.scheduling.util.SchedulingUtils;
import kd.mmc.pfcs.service.scheduling.util.ShiftUtils;
import kd.mmc.pfcs.service.scheduling.util.TimeWindowUtils;

/**
 * 生产线产能
 */
public class LineCapacity {

    /**
     * 当前在制信息
     */
    private final WipInfo wipInfo;

    /**
     * 排产批次
     */
    private int schedulingSeq = 1;

    /**
     * 实际产能利用率
     */
    private BigDecimal capacityUtilizationRate;

    /**
     * 工作班产能
     */
    private Map<Date, List<ShiftCapacity>> shiftCapacityMap;

    /**
     * 初始生产线日期资源映射
     */
    private Map<Date, Long> initialResourceMap;

    /**
     * 总用时, 单位：秒
     */
    private final BigDecimal totalCapacity;

    /**
     * 生产线
     */
    private final ProductionLine productionLine;

    /**
     * 约束域切换计数,用于记录已切换次数
     */
    private final Map<Long, Integer> changeoverCountMap = new HashMap<>(16);

    /**
     * 已调度资源, 用于记录已排产资源
     */
    private final Map<Long, Set<Long>> scheduledResourceMap = new HashMap<>(16);

    /**
     * 溢出产能，按物料记录
     */
    private final Map<Long, SurplusCapacity> surplusCapacityMap = new HashMap<>(16);

    /**
     * Shift capacities are built at once from the line's shifts. capacityUtilizationRate stays
     * null until setCapacityUtilizationRate is called, and getDailySecondsPerUnit needs it set.
     */
    public LineCapacity(ProductionLine productionLine, BigDecimal totalCapacity) {
        this.wipInfo = new WipInfo();
        this.totalCapacity = totalCapacity;
        this.productionLine = productionLine;
        this.initShiftCapacity();
    }

    public WipInfo getWipInfo() {
        return wipInfo;
    }

    public long getProductionLineId() {
        return this.productionLine.getProductionlineid();
    }

    public ProductionLine getProductionLine() {
        return productionLine;
    }

    /**
     * 设置当前资源并更新在制信息
     *
     * @param orderCapacity          订单剩余产能
     * @param unitCapacity           生产单元信息
     * @param compositeShiftCapacity 当前班次剩余产能
     */
    public void updateWipInfo(OrderCapacity orderCapacity, UnitCapacity unitCapacity,
                              CompositeShiftCapacity compositeShiftCapacity) {
        // Records that an order now runs on this line: the order id, its material as the current
        // resource, and the shift and date under the composite's cursor. Clearing the initial flag
        // marks the state as coming from real scheduling, not from a day's initial resource.
        ShiftCapacity shiftCapacity = compositeShiftCapacity.getCurrnetShiftCapacity();
        this.wipInfo.setInitial(false);
        this.wipInfo.setOrderId(orderCapacity.getId());
        this.wipInfo.setDate(shiftCapacity.getShiftDate());
        this.wipInfo.setShiftId(shiftCapacity.getShiftId());
        this.wipInfo.setResourceId(orderCapacity.getMaterialId());
        this.wipInfo.setResources(unitCapacity.getProductionUnit().getAuxResource());
    }

    /**
     * 设置被占用资源并更新在制信息
     *
     * @param shiftCapacity    班次产能
     * @param occupiedCapacity 占用产能
     */
    public void updateWipInfo(ShiftCapacity shiftCapacity, OccupiedCapacity occupiedCapacity) {
        // Order id 0 marks work that an occupied capacity left behind, not an order scheduled in
        // this run.
        wipInfo.setOrderId(0L);
        wipInfo.setInitial(false);
        wipInfo.setDate(shiftCapacity.getShiftDate());
        wipInfo.setShiftId(shiftCapacity.getShiftId());
        wipInfo.setResources(occupiedCapacity.getResources());
        wipInfo.setResourceId(occupiedCapacity.getMaterialId());
    }

    public SurplusCapacity getSurplusCapacity(long materialId) {
        return this.surplusCapacityMap.get(materialId);
    }

    public void setSurplusCapacity(long materialId, BigDecimal qty) {
        // Quantities add up per material. The first call stores qty as is; later calls add to it,
        // so 5 then 3 gives 8 until removeSurplusCapacity drops the entry.
        SurplusCapacity surplusCapacity = this.surplusCapacityMap.computeIfAbsent(materialId, k -> new SurplusCapacity());
        BigDecimal surplusQty = surplusCapacity.getSurplusQty();
        if (surplusQty == null) {
            surplusQty = qty;
        } else {
            surplusQty = surplusQty.add(qty);
        }
        surplusCapacity.setSurplusQty(surplusQty);
    }

    public void adjustDailyBatchInfo() {
        // Only lines with the daily capacity type are converted. The others keep their own beat
        // settings.
        if (!CapacityTypeEnum.DALIY.getValue().equals(productionLine.getCapacityType())) {
            return;
        }
        BigDecimal workDaySize = BigDecimal.valueOf(getSchedulingDates().size());
        for (ProductionUnit productionUnit : productionLine.getUnits()) {
            // Spreads the whole horizon's seconds evenly over everything the unit can make in it.
            // Example: totalCapacity 288000 s, 10 scheduling dates and dayoutput 100 give 1000
            // pieces, so each takes 288 s with a beat of 1 in seconds. A zero day output makes the
            // divide throw ArithmeticException.
            BigDecimal totalOutput = productionUnit.getDayoutput().multiply(workDaySize);
            productionUnit.setBeat(BigDecimal.ONE);
            productionUnit.setTimeunit(WorkHourUnitEnum.SECOND.getValue());
            productionUnit.setBeattime(totalCapacity.divide(totalOutput, 10, RoundingMode.HALF_UP));
        }
    }

    /**
     * 获取每件产品需要的时间（秒)
     *
     * @param schedulingDate 排产日期
     * @param productionUnit 生产单元
     * @return 用时
     */
    public BigDecimal getDailySecondsPerUnit(Date schedulingDate, ProductionUnit productionUnit) {
        List<ShiftCapacity> shiftCapacities = getShiftCapacities(schedulingDate);
        // The set keeps each Shift once, so several capacities that carry the same Shift add its
        // duration only once.
        Set<Shift> shifts = new HashSet<>(16);
        for (ShiftCapacity shiftCapacity : shiftCapacities) {
            shifts.add(shiftCapacity.getShift());
        }
        BigDecimal dailyCapacity = shifts.stream()
                .map(SchedulingUtils::calculateDuration)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal dailyOutput = productionUnit.getDayoutput();
        // Example: shift durations of 28800 s, dayoutput 100 and a rate of 0.8 give 28800 / 80 =
        // 360 s per piece, rounded down at 10 places. A date with no shifts gives 0.
        return dailyCapacity.divide(dailyOutput.multiply(this.capacityUtilizationRate), 10, RoundingMode.DOWN);
    }

    /**
     * 获取排产日期
     *
     * @return 排产日期
     */
    public Set<Date> getSchedulingDates() {
        // This is a live view of the map's keys, in ascending date order because initShiftCapacity
        // inserts them sorted. Its size is also the working-day count used by
        // adjustDailyBatchInfo.
        return this.shiftCapacityMap.keySet();
    }

    /**
     * 初始化班次产能并记录每日的初始资源
     */
    public void initShiftCapacity() {
        // Rebuilding both maps discards any splitting or consumption done before.
        this.initialResourceMap = new HashMap<>(16);
        this.shiftCapacityMap = new LinkedHashMap<>(16);
        List<Shift> shifts = productionLine.getShifts();
        // Sorting by date then begin time makes the LinkedHashMap keys ascend and each day's list
        // run in time order. mergeShiftCapacities and addScheduledChangeoverCount depend on this
        // order.
        shifts.sort(Comparator.comparing(Shift::getShiftDate).thenComparing(Shift::getBeginTime));
        for (Shift shift : shifts) {
            Date date = shift.getShiftDate();
            long initialResourceId = shift.getInitialResource();
            if (initialResourceId != 0) {
                // putIfAbsent keeps the earliest shift's non-zero initial resource for each date.
                // A value of 0 means the shift has none.
                this.initialResourceMap.putIfAbsent(date, initialResourceId);
            }
            this.shiftCapacityMap.computeIfAbsent(date, k -> new ArrayList<>(10)).add(new ShiftCapacity(shift));
        }
    }

    /**
     * 获取初始资源
     *
     * @param date 日期
     * @return 生产日期对应的初始资源
     */
    public Long getInitialResourceId(Date date) {
        return this.initialResourceMap.get(date);
    }

    /**
     * 重置生产线初始资源
     *
     * @param schedulingDate 排产日期
     */
    public void setCurrentResourceByDate(Date schedulingDate) {
        // Dates without an initial resource leave the WIP record unchanged. Otherwise the line is
        // treated as already holding that resource from the day's first shift.
        Long initialResourceId = this.getInitialResourceId(schedulingDate);
        if (initialResourceId != null) {
            this.wipInfo.setInitial(true);
            this.wipInfo.setDate(schedulingDate);
            this.wipInfo.setResourceId(initialResourceId);
            this.wipInfo.setShiftId(getFirstShiftId(schedulingDate));
        }
    }

    /**
     * 获取班次产能
     *
     * @param schedulingDate 排产日期
     * @return 排产日期对应的班次产能
     */
    public List<ShiftCapacity> getShiftCapacities(Date schedulingDate) {
        // Unknown dates yield an empty list rather than null.
        return this.shiftCapacityMap.getOrDefault(schedulingDate, Collections.emptyList());
    }

    /**
     * 合并班次产能, 未占用的合并到一起,已占用的单独处理
     *
     * @param shiftCapacities 班次产能
     * @return 组合班次产能
     */
    public List<CompositeShiftCapacity> mergeShiftCapacities(List<ShiftCapacity> shiftCapacities) {
        // Keeps input order. Each run of free shifts becomes one composite, and each occupied
        // shift stands alone. Example: [free A, free B, occupied C, free D] gives [A+B], [C], [D].
        // An empty input gives an empty result.
        List<ShiftCapacity> mergedShiftCapacities = null;
        List<CompositeShiftCapacity> compositeShiftCapacities = new ArrayList<>(10);
        for (ShiftCapacity shiftCapacity : shiftCapacities) {
            if (shiftCapacity.isScheduledOccupied() || shiftCapacity.isResourceOccupied()) {
                if (mergedShiftCapacities != null) {
                    compositeShiftCapacities.add(new CompositeShiftCapacity(mergedShiftCapacities));
                    mergedShiftCapacities = null;
                }
                compositeShiftCapacities.add(CompositeShiftCapacity.of(shiftCapacity));
            } else {
                if (mergedShiftCapacities == null) {
                    mergedShiftCapacities = new ArrayList<>(10);
                }
                mergedShiftCapacities.add(shiftCapacity);
            }
        }
        if (mergedShiftCapacities != null) {
            compositeShiftCapacities.add(new CompositeShiftCapacity(mergedShiftCapacities));
        }

        return compositeShiftCapacities;
    }

    /**
     * 获取所有班次产能
     *
     * @return 班次产能
     */
    public Map<Date, List<ShiftCapacity>> getShiftCapacityMap() {
        return this.shiftCapacityMap;
    }

    /**
     * 清除溢出产能
     *
     * @param materialId 物料id
     */
    public void removeSurplusCapacity(Long materialId) {
        this.surplusCapacityMap.remove(materialId);
    }

    /**
     * 增加约束域排产切换计数(生产线切换)
     *
     * @param constraintScopeId 约束域id
     * @return 约束域当前切换次数
     */
    public int addChangeoverCount(long constraintScopeId) {
        // merge returns the updated count, so the first call for a scope returns 1.
        return this.changeoverCountMap.merge(constraintScopeId, 1, Integer::sum);
    }

    /**
     * 获取约束域排产切换计数
     *
     * @param constraintScopeId 约束域id
     * @return 约束域当前切换次数
     */
    public int getChangeoverCount(long constraintScopeId) {
        return this.changeoverCountMap.getOrDefault(constraintScopeId, 0);
    }

    /**
     * 获取约束域已调度资源
     *
     * @param constraintScopeId 约束域id
     * @return 约束域已调度资源
     */
    public Set<Long> getScheduledResources(long constraintScopeId) {
        // The result is empty when nothing was recorded for the scope.
        return this.scheduledResourceMap.getOrDefault(constraintScopeId, Collections.emptySet());
    }

    /**
     * 获取生产线编号
     *
     * @return 生产线编号
     */
    public String getNumber() {
        return this.productionLine.getProductionLineiNumber();
    }

    /**
     * 获取生产线递增批次
     *
     * @return 排产批次
     */
    public int incrementAndGetSeq() {
        // Post-increment: the first call returns 1 and later calls return 2, 3 and so on.
        return this.schedulingSeq++;
    }

    /**
     * 获取排产日期对应的第一个班次id
     *
     * @param schedulingDate 排产日期
     * @return 班次id
     */
    public long getFirstShiftId(Date schedulingDate) {
        List<ShiftCapacity> shiftCapacities = this.shiftCapacityMap.get(schedulingDate);
        // The date must be in the map with at least one shift. Because of the sort, index 0 is
        // that day's earliest shift.
        return shiftCapacities.get(0).getShiftId();
    }

    public void setCapacityUtilizationRate(BigDecimal capacityUtilizationRate) {
        this.capacityUtilizationRate = capacityUtilizationRate;
    }

    public BigDecimal getCapacityUtilizationRate() {
        return capacityUtilizationRate;
    }

    public Map<Date, List<ShiftCapacity>> splitShiftCapacity(List<TimeWindow> occupiedTimeWindows, boolean isScheduledOccupied) {
        // With no windows the stored map itself is returned, not a copy.
        if (occupiedTimeWindows.isEmpty()) {
            return this.shiftCapacityMap;
        }
        Map<Date, List<ShiftCapacity>> splitedShiftCapacityMap = new LinkedHashMap<>(16);
        for (Map.Entry<Date, List<ShiftCapacity>> entry : shiftCapacityMap.entrySet()) {
            Date schedulingDate = entry.getKey();
            List<ShiftCapacity> shiftCapacities = entry.getValue();
            List<ShiftCapacity> newShiftCapacities = new ArrayList<>(10);
            for (ShiftCapacity shiftCapacity : shiftCapacities) {
                // Each shift may come back as several pieces cut around the windows, kept in the
                // order ShiftUtils returns them.
                List<ShiftCapacity> splitShiftCapacities = ShiftUtils.splitShiftCapacity(shiftCapacity, occupiedTimeWindows, isScheduledOccupied);
                newShiftCapacities.addAll(splitShiftCapacities);
            }
            splitedShiftCapacityMap.put(schedulingDate, newShiftCapacities);
        }
        // Only a scheduled occupation becomes permanent. Otherwise the caller works on the
        // returned map while the stored map reference stays the same.
        if (isScheduledOccupied) {
            this.shiftCapacityMap = splitedShiftCapacityMap;
        }
        return splitedShiftCapacityMap;
    }

    public void restoreShiftCapacity(Map<Date, List<ShiftCapacity>> newShiftCapacityMap) {
        // Sums the remaining capacity of all split pieces by the shift they came from. Example:
        // two pieces of shift 7 with 1800 and 600 left give shift 7 a total of 2400.
        Map<Long, BigDecimal> remainingCapacityMap = newShiftCapacityMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(ShiftCapacity::getSourceId,
                        Collectors.reducing(BigDecimal.ZERO, ShiftCapacity::getRemainingCapacity, BigDecimal::add)));

        for (List<ShiftCapacity> shiftCapacities : this.shiftCapacityMap.values()) {
            for (ShiftCapacity shiftCapacity : shiftCapacities) {
                // Scheduled-occupied shifts were replaced by their split pieces, and their
                // capacity is not restored here.
                if (shiftCapacity.isScheduledOccupied()) {
                    continue;
                }
                BigDecimal remainingCapacity = remainingCapacityMap.get(shiftCapacity.getId());
                shiftCapacity.setRemainingCapacity(remainingCapacity);
                // The shift's start is recomputed after its remaining capacity is written back.
                shiftCapacity.resetStartTime();
            }
        }
    }

    public void setOccupiedShiftUnit(List<OccupiedCapacity> occupiedCapacities) {
        for (List<ShiftCapacity> shiftCapacities : this.shiftCapacityMap.values()) {
            for (ShiftCapacity shiftCapacity : shiftCapacities) {
                if (!shiftCapacity.isScheduledOccupied()) {
                    continue;
                }
                // The first overlapping occupied capacity in list order wins, and later overlaps
                // are ignored.
                for (OccupiedCapacity occupiedCapacity : occupiedCapacities) {
                    if (TimeWindowUtils.isOverlap(shiftCapacity.getStartTime(), shiftCapacity.getEndTime(),
                            occupiedCapacity.getStartTime(), occupiedCapacity.getEndTime())) {
                        shiftCapacity.setOccupiedCapacity(occupiedCapacity);
                        break;
                    }
                }
            }
        }
    }

    public void addScheduledResource(ScheduleGranularity granularity) {
        for (Map.Entry<Date, List<ShiftCapacity>> entry : shiftCapacityMap.entrySet()) {
            Date schedulingDate = entry.getKey();
            List<ShiftCapacity> shiftCapacities = entry.getValue();
            for (ShiftCapacity shiftCapacity : shiftCapacities) {
                if (shiftCapacity.isScheduledOccupied()) {
                    // This needs setOccupiedShiftUnit to have run first, because it reads the
                    // material of each scheduled-occupied shift's OccupiedCapacity.
                    addScheduledResource(granularity, shiftCapacity.getOccupiedCapacity().getMaterialId(),
                            shiftCapacity.getShiftId(), schedulingDate);
                }
            }
        }
    }

    public void addScheduledResource(ScheduleGranularity granularity, Long materialId, long shiftId, Date schedulingDate) {
        // Picks the scope key: the shift id at shift granularity, the date's epoch milliseconds at
        // day granularity, and 0 otherwise. It also falls back to 0 when the shift id is 0 or the
        // date is null.
        if (granularity == ScheduleGranularity.SHIFT && shiftId != 0) {
            this.scheduledResourceMap.computeIfAbsent(shiftId, k -> new HashSet<>(16)).add(materialId);
        } else if (granularity == ScheduleGranularity.DAY && schedulingDate != null) {
            this.scheduledResourceMap.computeIfAbsent(schedulingDate.getTime(), k -> new HashSet<>(16)).add(materialId);
        } else {
            this.scheduledResourceMap.computeIfAbsent(0L, k -> new HashSet<>(16)).add(materialId);
        }
    }

    public void addScheduledChangeoverCount(ScheduleGranularity granularity, RuleManager ruleManager) {
        // Compares each shift with the one just before it, in date and time order, across day
        // boundaries. Only pairs where both are scheduled-occupied are checked. A free shift in
        // between breaks the chain, since it becomes the previous shift.
        ShiftCapacity prevShiftCapacity = null;
        Long productionLineId = productionLine.getId();
        for (List<ShiftCapacity> shiftCapacities : shiftCapacityMap.values()) {
            for (ShiftCapacity shiftCapacity : shiftCapacities) {
                if (prevShiftCapacity == null) {
                    prevShiftCapacity = shiftCapacity;
                } else if (prevShiftCapacity.isScheduledOccupied() && shiftCapacity.isScheduledOccupied()) {
                    long fromResourceId = prevShiftCapacity.getOccupiedCapacity().getMaterialId();
                    long toResourceId = shiftCapacity.getOccupiedCapacity().getMaterialId();
                    if (granularity == ScheduleGranularity.SHIFT) {
                        long prevShiftId = prevShiftCapacity.getShiftId();
                        long currentShiftId = shiftCapacity.getShiftId();
                        // At shift granularity, a change counts only between two pieces of the
                        // same shift, and it is counted under that shift id.
                        if (prevShiftId == currentShiftId) {
                            BigDecimal changeoverTime = ruleManager.getChangeoverTime(productionLineId, fromResourceId, toResourceId);
                            if (changeoverTime.compareTo(BigDecimal.ZERO) > 0) {
                                this.addChangeoverCount(currentShiftId);
                            }
                        }
                    } else if (granularity == ScheduleGranularity.DAY) {
                        Date prevShiftDate = prevShiftCapacity.getShiftDate();
                        Date currentShiftDate = shiftCapacity.getShiftDate();
                        Date schedulingDate;
                        // At day granularity, a pair on the same date counts under that date. When
                        // the date changes, the change is measured from the new day's initial
                        // resource (0 if none), not from the previous day's last material.
                        if (prevShiftDate.compareTo(currentShiftDate) == 0) {
                            schedulingDate = prevShiftDate;
                        } else {
                            schedulingDate = currentShiftDate;
                            Long initialResourceId = getInitialResourceId(currentShiftDate);
                            fromResourceId = initialResourceId == null ? 0L : initialResourceId;
                        }
                        BigDecimal changeoverTime = ruleManager.getChangeoverTime(productionLineId, fromResourceId, toResourceId);
                        if (changeoverTime.compareTo(BigDecimal.ZERO) > 0) {
                            this.addChangeoverCount(schedulingDate.getTime());
                        }
                    } else {
                        // At any other granularity, every material change with a positive
                        // changeover time counts under the single key 0.
                        BigDecimal changeoverTime = ruleManager.getChangeoverTime(productionLineId, fromResourceId, toResourceId);
                        if (changeoverTime.compareTo(BigDecimal.ZERO) > 0) {
                            this.addChangeoverCount(0L);
                        }
                    }
                    // The previous shift always advances, whether or not this pair was counted.
                    prevShiftCapacity = shiftCapacity;
                } else {
                    prevShiftCapacity = shiftCapacity;
                }
            }
        }
    }
}
