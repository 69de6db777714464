/*
 * Builds one initial production schedule greedily: orders are taken in priority order, each is
 * tried on its candidate production lines in turn, and each line's dates and shifts are filled
 * until the order's quantity is placed. initializePopulation must create the RuleManager and
 * SchedulingManager first, because granularity and every later config lookup read from the
 * manager. beforeSchedule then marks capacity that is already occupied, and schedule runs the
 * order, line and date loops. Each date is handed through the ScheduleFunction to
 * doScheduleByShift or doScheduleByBatch. All of these share the results list, the exception map,
 * the per-line occupied windows and the skipped-date counter, which are only ever added to, so one
 * instance serves one run.
 */
package kd.mmc.pfcs.service.scheduling.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pfcs.common.enums.schedule.CapacityTypeEnum;
import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;
import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.service.scheduling.algorithm.AlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.exception.SchedulingExceptions;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.ServiceProblem;
import kd.mmc.pfcs.service.scheduling.model.Shift;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.TimeWindow;
import kd.mmc.pfcs.service.scheduling.model.capacity.CompositeShiftCapacity;
import kd.mmc.pfcs.service.scheduling.model.capacity.LineCapacity;
import kd.mmc.pfcs.service.scheduling.model.capacity.OccupiedCapacity;
import kd.mmc.pfcs.service.scheduling.model.capacity.OrderCapacity;
import kd.mmc.pfcs.service.scheduling.model.capacity.ResourceCapacity;
import kd.mmc.pfcs.service.scheduling.model.capacity.ShiftCapacity;
import kd.mmc.pfcs.service.scheduling.model.capacity.SurplusCapacity;
import kd.mmc.pfcs.service.scheduling.model.capacity.UnitCapacity;
import kd.mmc.pfcs.service.scheduling.model.enums.ScheduleGranularity;
import kd.mmc.pfcs.service.scheduling.model.info.WipInfo;
import kd.mmc.pfcs.service.scheduling.model.manager.RuleManager;
import kd.mmc.pfcs.service.scheduling.model.manager.SchedulingManager;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;
import kd.mmc.pfcs.service.scheduling.service.PopulationInitializationService;
import kd.mmc.pfcs.service.scheduling.util.SchedulingUtils;
import kd.mmc.pfcs.service.scheduling.util.TimeWindowUtils;

/**
 * 种群初始化服务实现
 *
 */
public class PopulationInitializationServiceImpl implements PopulationInitializationService {

    /**
     * Shared logger, written to at the start of each per-date scheduling pass with the order
     * entry, material and remaining quantity.
     */
    private static final Log log = LogFactory.getLog(PopulationInitializationServiceImpl.class);

    /**
     * 排产结果列表
     */
    private final List<SchedulingResult> schedulingResults = new ArrayList<>(10);
    /**
     * 异常订单列表
     */
    private final Map<Long, UnScheduledOrder> exceptionOrderMap = new HashMap<>(16);
    /**
     * 已排产资源映射: lineId -> List<OccupiedTimeWindow>
     */
    private final Map<Long, List<TimeWindow>> scheduledLineOccupations = new HashMap<>(16);
    /**
     * 规则管理器，负责处理优先级、转产规则等
     */
    private RuleManager ruleManager;
    /**
     * 排产粒度
     */
    private ScheduleGranularity granularity;
    /**
     * 排产管理者
     */
    private SchedulingManager schedulingManager;
    /**
     * 因无生效的生产单元而跳过的排产日期次数
     */
    private int skippedEffectivePeriodCount = 0;

    /**
     * 初始化排产方案（单个解）
     *
     * @param problem           问题数据
     * @param algorithmParams   算法参数
     * @return 排产解
     */
    @Override
    public Solution initializePopulation(Problem<?> problem, AlgorithmParameters algorithmParams) {
        // Unchecked cast: the problem must be a ServiceProblem whose resources are production
        // lines, otherwise a ClassCastException is thrown here before any state is touched.
        ServiceProblem<ProductionLine> serviceProblem = (ServiceProblem<ProductionLine>) problem;
        // 排程产线
        final List<ProductionLine> productionLines = serviceProblem.getResources();
        // 规则管理器
        this.ruleManager = new RuleManager(serviceProblem);
        // 获取排产参数
        SchedulingParamConfig schedulingConfig = getSchedulingConfig(algorithmParams);
        // 排产管理者
        schedulingManager = new SchedulingManager(schedulingConfig, productionLines, serviceProblem.getOccupiedCapacityMap());
        // Read only after schedulingManager is assigned, because the no-argument
        // getSchedulingConfig delegates to the manager and would fail with a null manager.
        granularity = ScheduleGranularity.get(getSchedulingConfig().getGranularity());
        // 排程前置
        beforeSchedule(productionLines);
        // 开始排产
        schedule(serviceProblem.getOrders(), productionLines);
        // 构建方案
        final Solution solution = new Solution();
        // The solution receives the instance's own results list, so it holds exactly what the
        // schedule loops appended, in append order.
        solution.setSchedulingResults(schedulingResults);
        // Unscheduled orders are copied out of a HashMap, so their order in the solution follows
        // the map's iteration order, not the order in which they were recorded.
        solution.setUnScheduleOrders(new ArrayList<>(exceptionOrderMap.values()));
        return solution;
    }

    /**
     * 排程前置：排产前的资源占用
     *
     * @param productionLines 产线列表
     */
    private void beforeSchedule(final List<ProductionLine> productionLines) {
        // 处理已占用产能
        final Map<Long, List<OccupiedCapacity>> occupiedCapacityMap = schedulingManager.handleOccupiedCapacity();
        // Runs once per line before any new order is placed, so capacity held by earlier work is
        // already removed when the first order is scheduled.
        for (ProductionLine productionLine : productionLines) {
            final long productionLineId = productionLine.getProductionlineid();
            final LineCapacity lineCapacity = schedulingManager.getOrCreateLineCapacity(productionLineId);
            // Lines with no occupied capacity get an empty list and fall through the whole loop
            // body untouched.
            final List<OccupiedCapacity> occupiedCapacities = occupiedCapacityMap.getOrDefault(productionLineId, Collections.emptyList());
            if (!occupiedCapacities.isEmpty()) {
                // 已排工单时间段已占用，因此精细化到占用时间段
                List<TimeWindow> occupiedTimeWindows = occupiedCapacities.stream().map(occupiedCapacity -> new TimeWindow(occupiedCapacity.getStartTime(), occupiedCapacity.getEndTime()))
                        .sorted(Comparator.comparing(TimeWindow::getStartTime)).collect(Collectors.toList());
                // Splits with true and keeps the split. The per-order split in schedule passes
                // false and is undone afterwards with restoreShiftCapacity.
                lineCapacity.splitShiftCapacity(occupiedTimeWindows, true);
                // Attaches the occupying records to the shift units so that later scheduling can
                // find the occupied shifts and read their materials and resources.
                lineCapacity.setOccupiedShiftUnit(occupiedCapacities);
                // 填入已排的互斥校验资源
                if (ruleManager.hasMutualExclusionService(productionLine.getId())) {
                    // Pre-existing materials are recorded only for lines that have
                    // mutual-exclusion rules, matching addScheduledResource, which applies the
                    // same test for newly placed results.
                    lineCapacity.addScheduledResource(granularity);
                }
                // 填入已占用换产次数
                if (getSchedulingConfig().getIgnoreChangeLineNum()) {
                    // 产线是否考虑转产次数
                    continue;
                }
                // Pre-existing changeovers are counted only when the changeover limit is in force,
                // that is when the config does not ignore it and the line's maximum is non-zero.
                int maxChangeoverCount = ruleManager.getMaxChangeoverCount(productionLine.getId());
                if (maxChangeoverCount != 0) {
                    // 0表示无限制,所以不需要处理次数
                    lineCapacity.addScheduledChangeoverCount(granularity, ruleManager);
                }
            }
        }
    }

    /**
     * 排程
     *
     * @param orders          待排订单列表
     * @param productionLines 产线列表
     */
    private void schedule(final List<Order> orders, final List<ProductionLine> productionLines) {
        // 按优先级排序（无值表示最低优先级，排更后，1最大，但排的更早）
        orders.sort(Comparator.comparingInt((Order o) -> (o.getPriority() != null && o.getPriority() > 0) ? o.getPriority() : Integer.MAX_VALUE));
        // 预计算生产单元分组和排序
        final Map<Long, List<ProductionUnit>> orderUnitMap = this.groupAndSortUnits(productionLines);
        // 遍历待排工单列表,逐个排产
        for (Order order : orders) {
            // The unscheduled quantity drives everything below and is decremented per line. A null
            // quantity is recorded as zero so the exception record always carries a number.
            BigDecimal orderQty = order.getUnscheduledQty();
            if (orderQty == null || orderQty.compareTo(BigDecimal.ZERO) <= 0) {
                // 无未排数量，不参与排产
                this.addExceptionOrder(order, orderQty == null ? BigDecimal.ZERO : orderQty, SchedulingExceptions.noUnScheduledQty());
                continue;
            }
            // The unit map is keyed by the unit's pronumid, which is matched here against the
            // order's material id. A miss means no unit for this material has an effective period
            // overlapping the scheduling period.
            final List<ProductionUnit> productionUnits = orderUnitMap.get(order.getMaterielId());
            if (productionUnits == null) {
                this.addExceptionOrder(order, orderQty, SchedulingExceptions.materialNotFound());
                continue;
            }
            // Filtering by the order's source unit is attempted only when there is a real unit id
            // and more than one candidate. If no candidate's base unit matches, all candidates are
            // kept.
            Long orderUnitId = order.getSourceUnitId();
            List<ProductionUnit> units = productionUnits;
            if (orderUnitId != null && orderUnitId != 0 && productionUnits.size() > 1) {
                // 按订单单位过滤生产单元，无匹配时保留全部
                List<ProductionUnit> unitMatched = new ArrayList<>(10);
                for (ProductionUnit pu : productionUnits) {
                    if (pu.getBaseunit() == orderUnitId) {
                        unitMatched.add(pu);
                    }
                }
                if (!unitMatched.isEmpty()) {
                    units = unitMatched;
                }
            }
            // 按产线分组，后续每组对应一个产线，逐个尝试排产
            int lastPlanSeq = schedulingResults.size();
            // 按 specifiedLineId 过滤可用产线，确保同一物料的不同产线分别处理
            final LinkedHashMap<Long, List<ProductionUnit>> lineUnitMap = this.groupUnitsByLine(order, units);
            // 分产线排程
            for (Map.Entry<Long, List<ProductionUnit>> entry : lineUnitMap.entrySet()) {
                // The quantity on entry to this line is kept so it can be compared afterwards to
                // see whether the line placed anything at all.
                final BigDecimal sourceOrderQty = orderQty;
                final Long productionLineId = entry.getKey();
                // 待排产产线
                final LineCapacity lineCapacity = schedulingManager.getOrCreateLineCapacity(productionLineId);
                // 排程日期
                Set<Date> schedulingDates = lineCapacity.getSchedulingDates();
                // Not finding a date only skips this line. The order still goes on to the next
                // candidate line, and the exception recorded here may later be replaced for the
                // same order.
                if (schedulingDates.isEmpty()) {
                    // 若排产日期为空，则表示订单在排产期内无生产班次可以使用，或者已被占用产能中的日期在排产期内正好被占用，导致该产线无可用班次（无排程日期）
                    this.addExceptionOrderWithPlanSeq(order, orderQty, SchedulingExceptions.noWorkingDays(lineCapacity.getNumber()), lastPlanSeq);
                    continue;
                }
                // 选择最优生产单元
                final List<ProductionUnit> units1 = entry.getValue();
                // The unit is chosen before the per-order split below, so its capacity estimate
                // sees the line's shifts as they stood after the previous order's restore.
                final ProductionUnit productionUnit = this.selectOptimalUnit(productionLineId, units1);
                // 初始化占用时间段（辅助资源占用及本产线已排时间段）
                List<TimeWindow> occupiedTimeWindows = new ArrayList<>(getResourceTimeWindows(productionUnit));
                List<TimeWindow> prevScheduled = scheduledLineOccupations.getOrDefault(productionLineId, Collections.emptyList());
                if (!prevScheduled.isEmpty()) {
                    occupiedTimeWindows.addAll(prevScheduled);
                    occupiedTimeWindows = TimeWindowUtils.merge(occupiedTimeWindows);
                }
                // 按时间段，分割产线班次产能
                Map<Date, List<ShiftCapacity>> shiftCapacityMap = lineCapacity.splitShiftCapacity(occupiedTimeWindows, false);
                // 初始化未排工单
                final UnScheduledOrder unScheduledOrder = new UnScheduledOrder(order, productionUnit, orderQty);
                // 保存候选生产单元列表，供排产时按日期切换单元使用
                unScheduledOrder.setCandidateUnits(units1);
                // Snapshot of the skip counter. Any increase during this line's pass means some
                // dates had no effective unit, which changes the decision after the pass.
                int prevSkippedCount = skippedEffectivePeriodCount;
                // 获取或新增订单产能
                final OrderCapacity orderCapacity = schedulingManager.getOrCreateOrderCapacity(unScheduledOrder);
                // 开始排产
                if (granularity == ScheduleGranularity.SHIFT) {
                    // 按班次排产
                    this.scheduleByShift(schedulingDates, lineCapacity, orderCapacity, shiftCapacityMap);
                } else if (granularity == ScheduleGranularity.DAY) {
                    // 按天排产
                    this.scheduleByDate(schedulingDates, lineCapacity, orderCapacity, shiftCapacityMap);
                } else {
                    // Any granularity other than SHIFT or DAY falls into batch scheduling.
                    this.scheduleByBatch(schedulingDates, lineCapacity, orderCapacity, shiftCapacityMap);
                }
                // 更新剩余未排数量
                orderQty = orderCapacity.getRemainingQty();
                // The split is undone only when something was cut out. With no occupied windows
                // the split changed nothing, so there is nothing to restore.
                if (!occupiedTimeWindows.isEmpty()) {
                    //无占用时间段不需要还原
                    lineCapacity.restoreShiftCapacity(shiftCapacityMap);
                }
                // 记录本产线新增的排产结果
                final int currentPlanSeq = schedulingResults.size();
                if (currentPlanSeq > lastPlanSeq) {
                    List<TimeWindow> newWindows = new ArrayList<>(10);
                    for (int si = lastPlanSeq; si < currentPlanSeq; si++) {
                        SchedulingResult r = schedulingResults.get(si);
                        if (r.getScheduleStartTime() != null && r.getScheduleEndTime() != null) {
                            newWindows.add(new TimeWindow(r.getScheduleStartTime(), r.getScheduleEndTime()));
                        }
                    }
                    if (!newWindows.isEmpty()) {
                        List<TimeWindow> existing = scheduledLineOccupations.computeIfAbsent(productionLineId, k -> new ArrayList<>(10));
                        existing.addAll(newWindows);
                    }
                }
                if (currentPlanSeq > lastPlanSeq) {
                    // Moving the marker forward means the next line only sees its own new results,
                    // and exceptions point at the first result index after this line's output.
                    lastPlanSeq = currentPlanSeq;
                }
                if (orderQty.compareTo(BigDecimal.ZERO) <= 0) {
                    //排产完成，退出
                    break;
                }
                // 本产线排产期间是否因生产单元不在生效期而跳过了排产日期
                boolean hasEffectivePeriodSkipped = skippedEffectivePeriodCount > prevSkippedCount;
                // With auto line change on, or when this line placed nothing (quantity unchanged),
                // the order moves on to the next line. A partial placement without skipped dates
                // ends the order as capacity-short. A partial placement with dates skipped for
                // lack of an effective unit still moves on.
                if (getSchedulingConfig().getAutoChangeLine() || sourceOrderQty.compareTo(orderQty) == 0) {
                    // 切换到下一条产线继续排产
                    addExceptionOrderWithPlanSeq(order, orderQty, SchedulingExceptions.switchToSecondaryLine(lineCapacity.getNumber()), lastPlanSeq);
                } else if (!hasEffectivePeriodSkipped) {
                    addExceptionOrderWithPlanSeq(order, orderQty, SchedulingExceptions.capacityInsufficient(lineCapacity.getNumber()), lastPlanSeq);
                    // 产能不足，结束该订单排产
                    break;
                } else {
                    // 转产
                    addExceptionOrderWithPlanSeq(order, orderQty, SchedulingExceptions.switchToSecondaryLine(lineCapacity.getNumber()), lastPlanSeq);
                }
            }
            // Positive quantity left after every candidate line has had its turn. If the line map
            // was empty, for example when a specified line has no unit, the message is built from
            // an empty list of line numbers.
            if (orderQty.compareTo(BigDecimal.ZERO) > 0) {
                // 所有产线都无法完成排产，记录异常信息
                String lineNumbers = lineUnitMap.keySet().stream().map(lineId -> {
                    // Line numbers are joined with "/", so candidates L1 and L2 give "L1/L2".
                    // Lines the manager cannot find are dropped from the message.
                    final ProductionLine productionLine = schedulingManager.getProductionLine(lineId);
                    if (productionLine == null) {
                        return null;
                    }
                    return productionLine.getProductionLineiNumber();
                }).filter(Objects::nonNull).collect(Collectors.joining("/"));
                addExceptionOrderWithPlanSeq(order, orderQty, SchedulingExceptions.capacityInsufficient(lineNumbers), lastPlanSeq);
            }
        }
    }

    /**
     * Batch granularity: each date's shifts are merged by the line capacity into composite spans,
     * and each date is passed through the common per-date step with doScheduleByBatch.
     */
    private void scheduleByBatch(Set<Date> schedulingDates, LineCapacity lineCapacity, OrderCapacity orderCapacity, Map<Date, List<ShiftCapacity>> shiftCapacityMap) {
        Date specifiedDate = orderCapacity.getUnScheduledOrder().getOrder().getSpecifiedDate();
        // Dates are visited in the iteration order of the set returned by getSchedulingDates. The
        // loop stops as soon as the order capacity's remaining quantity reaches zero.
        for (Date schedulingDate : schedulingDates) {
            BigDecimal orderQty = orderCapacity.getRemainingQty();
            if (orderQty.compareTo(BigDecimal.ZERO) <= 0) {
                // 排完后终止日期循环
                break;
            }
            // Dates strictly before the order's specified date are skipped, and the specified date
            // itself is still used. A null specified date disables the check.
            if (specifiedDate != null && schedulingDate.compareTo(specifiedDate) < 0) {
                // 指定日期排产功能:跳过排产日期小于指定日期的日期
                continue;
            }
            List<ShiftCapacity> shiftCapacities = shiftCapacityMap.get(schedulingDate);
            List<CompositeShiftCapacity> compositeShiftCapacities = lineCapacity.mergeShiftCapacities(shiftCapacities);
            schedule(schedulingDate, lineCapacity, orderCapacity, compositeShiftCapacities, this::doScheduleByBatch);
        }
    }

    /**
     * Day granularity: shifts of a date are merged into composite spans as in batch mode, but
     * quantities are computed by doScheduleByShift, so a whole day is filled like one long shift.
     */
    private void scheduleByDate(Set<Date> schedulingDates, LineCapacity lineCapacity, OrderCapacity orderCapacity, Map<Date, List<ShiftCapacity>> shiftCapacityMap) {
        Date specifiedDate = orderCapacity.getUnScheduledOrder().getOrder().getSpecifiedDate();
        for (Date schedulingDate : schedulingDates) {
            BigDecimal orderQty = orderCapacity.getRemainingQty();
            if (orderQty.compareTo(BigDecimal.ZERO) <= 0) {
                // 排完后终止日期循环
                break;
            }
            if (specifiedDate != null && schedulingDate.compareTo(specifiedDate) < 0) {
                // 指定日期排产功能:跳过排产日期小于指定日期的日期
                continue;
            }
            List<ShiftCapacity> shiftCapacities = shiftCapacityMap.get(schedulingDate);
            List<CompositeShiftCapacity> compositeShiftCapacities = lineCapacity.mergeShiftCapacities(shiftCapacities);
            schedule(schedulingDate, lineCapacity, orderCapacity, compositeShiftCapacities, this::doScheduleByShift);
        }
    }

    /**
     * Records an order that never reached the line loop. The map is keyed by the unscheduled
     * order's id, so a later record with the same id replaces this one.
     */
    private void addExceptionOrder(Order order, BigDecimal orderQty, String message) {
        final UnScheduledOrder unScheduledOrder = new UnScheduledOrder(order, orderQty, message);
        exceptionOrderMap.put(unScheduledOrder.getId(), unScheduledOrder);
    }

    /**
     * Like addExceptionOrder, but also stores planSeq, the size of the results list when the
     * problem was found, tying the message to a position among the results.
     */
    private void addExceptionOrderWithPlanSeq(Order order, BigDecimal orderQty, String message, int planSeq) {
        final UnScheduledOrder unScheduledOrder = new UnScheduledOrder(order, orderQty, message);
        unScheduledOrder.setPlanSeq(planSeq);
        exceptionOrderMap.put(unScheduledOrder.getId(), unScheduledOrder);
    }

    /**
     * Shift granularity: every shift of a date stays a separate composite entry, so capacity and
     * constraints are judged shift by shift.
     */
    private void scheduleByShift(Set<Date> schedulingDates, LineCapacity lineCapacity, OrderCapacity orderCapacity, Map<Date, List<ShiftCapacity>> shiftCapacityMap) {
        Date specifiedDate = orderCapacity.getUnScheduledOrder().getOrder().getSpecifiedDate();
        for (Date schedulingDate : schedulingDates) {
            BigDecimal orderQty = orderCapacity.getRemainingQty();
            if (orderQty.compareTo(BigDecimal.ZERO) <= 0) {
                // 排完后终止日期循环
                break;
            }
            if (specifiedDate != null && schedulingDate.compareTo(specifiedDate) < 0) {
                // 指定日期排产功能:跳过排产日期小于指定日期的日期
                continue;
            }
            // Each shift capacity is wrapped on its own with CompositeShiftCapacity.of instead of
            // being merged.
            List<ShiftCapacity> shiftCapacities = shiftCapacityMap.get(schedulingDate);
            List<CompositeShiftCapacity> compositeShiftCapacities = shiftCapacities.stream().map(CompositeShiftCapacity::of).collect(Collectors.toList());
            schedule(schedulingDate, lineCapacity, orderCapacity, compositeShiftCapacities, this::doScheduleByShift);
        }
    }

    /**
     * Common per-date step for all three granularities. It resets the constrained flag, picks the
     * unit effective on this date and applies surplus handling once per order. It then delegates
     * to the granularity function and, if the order finished with a rounded-up surplus, trims the
     * last result.
     */
    private void schedule(Date schedulingDate, LineCapacity lineCapacity, OrderCapacity orderCapacity, List<CompositeShiftCapacity> compositeShiftCapacities, ScheduleFunction scheduleFunction) {
        // The constrained flag is cleared for every date, so only a rule failure found on this
        // date counts in the check after the function returns.
        orderCapacity.setConstrained(false);
        lineCapacity.setCurrentResourceByDate(schedulingDate);
        UnScheduledOrder unScheduledOrder = orderCapacity.getUnScheduledOrder();
        Long materialId = unScheduledOrder.getOrder().getMaterielId();
        // 若排产日期在不同的生产单元生效期内，则切换为对应单元重新计算产能（产能可能不同）
        ProductionUnit productionUnit = selectUnitForDate(unScheduledOrder, schedulingDate);
        if (productionUnit == null) {
            // 该日期无可用的生产单元，跳过此排产日期
            this.skippedEffectivePeriodCount++;
            return;
        }
        // The order's unit is replaced by the one effective on this date, so the next date starts
        // its check from this unit.
        unScheduledOrder.setProductionUnit(productionUnit);
        UnitCapacity unitCapacity = schedulingManager.getOrCreateUnitCapacity(productionUnit, lineCapacity.getCapacityUtilizationRate());
        // Surplus handling runs only while the order capacity is not yet initialised.
        // handleSurplusCapacity sets the flag except when an existing surplus is not yet linked to
        // a result, so it runs again on the next date.
        if (shouldHandleSurplusCapacity(lineCapacity) && !orderCapacity.isInit()) {
            // 处理该物料的余量
            this.handleSurplusCapacity(productionUnit, lineCapacity, orderCapacity);
        }
        // Skips the date when the order capacity reports itself unavailable, for example after
        // surplus handling changed its remaining quantity.
        if (!orderCapacity.isAvailable()) {
            return;
        }
        // Result count before the call, used below to tell whether this date produced any result.
        final int size = schedulingResults.size();
        scheduleFunction.apply(schedulingDate, orderCapacity, lineCapacity, unitCapacity, compositeShiftCapacities);
        // size发生变化，说明有记录新增，那么表示有记录满足条件,记录余量数量
        if (orderCapacity.isConstrained() || !orderCapacity.isAvailable()) {
            // Applies only when the order ended on this date, it had rounded up to whole batches,
            // and a result was added here. Example: order 95 with beat 10 is planned as 100,
            // leaving a surplus of 5. The last result, say 10, is cut to 5, and that surplus is
            // linked to it for the next order of the same material.
            if (!orderCapacity.isAvailable() && orderCapacity.isHasSurplus() && schedulingResults.size() > size) {
                // 为余量排产结果预留一个序号
                lineCapacity.incrementAndGetSeq();
                // 减去余量数量
                final SchedulingResult lastResult = schedulingResults.get(schedulingResults.size() - 1);
                final SurplusCapacity surplusCapacity = lineCapacity.getSurplusCapacity(materialId);
                lastResult.setScheduleQty(lastResult.getScheduleQty().subtract(surplusCapacity.getSurplusQty()));
                // 使SurplusCapacity的与排产工单关联，供下个订单使用
                surplusCapacity.setSchedulingResult(lastResult);
            }
        }
    }

    /**
     * Groups the units by production line in first-seen order. When the order names a non-zero
     * specified line, only that line's units are kept, which can leave the map empty.
     */
    private LinkedHashMap<Long, List<ProductionUnit>> groupUnitsByLine(Order order, List<ProductionUnit> productionUnits) {
        final Long specifiedLineId = order.getSpecifiedLineId();
        Stream<ProductionUnit> stream = productionUnits.stream();
        if (specifiedLineId != null && specifiedLineId != 0) {
            stream = stream.filter(productionUnit -> specifiedLineId.equals(productionUnit.getProductionLineId()));
        }
        return stream.collect(Collectors.groupingBy(ProductionUnit::getProductionLineId, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * Reads the config object stored under the key "SchedulingParamConfig". A missing value throws
     * a NullPointerException with a message, and a value of another type throws a
     * ClassCastException.
     */
    private SchedulingParamConfig getSchedulingConfig(AlgorithmParameters algorithmParams) {
        Object schedulingParamConfig = algorithmParams.getParameter("SchedulingParamConfig");
        Objects.requireNonNull(schedulingParamConfig, "schedulingParamConfig cannot be null");
        return (SchedulingParamConfig) schedulingParamConfig;
    }

    /**
     * Valid only after initializePopulation has built the manager. Every later config lookup in
     * this class goes through here.
     */
    private SchedulingParamConfig getSchedulingConfig() {
        return schedulingManager.getSchedulingConfig();
    }

    /**
     * 基于批次粒度为工单初始化排产
     *
     * @param ignore               排产日期
     * @param orderCapacity        订单产能
     * @param lineCapacity         产线产能
     * @param unitCapacity         生产单元产能
     * @param compositeShiftCapacities 班次产能
     */
    private void doScheduleByBatch(Date ignore, OrderCapacity orderCapacity, LineCapacity lineCapacity, UnitCapacity unitCapacity, List<CompositeShiftCapacity> compositeShiftCapacities) {
        // 当前工单未排数量
        BigDecimal orderRemainingQty = orderCapacity.getRemainingQty();
        // The date parameter is ignored. Each composite shift supplies its own scheduling date,
        // because a merged span in batch mode may carry the date of the shift it currently points
        // at.
        log.info("SCHEDULE-BATCH: 开始按批量排产, 订单ID={}, 物料ID={}, 订单剩余数量={}", orderCapacity.getUnScheduledOrder().getOrder().getEntryId(), 
                orderCapacity.getMaterialId(), orderRemainingQty);
        // 生产批量
        BigDecimal batchSize = unitCapacity.getBatchSize();
        // 1批次产能 (秒)
        BigDecimal batchCapacity = unitCapacity.getBatchCapacity();
        // 按班次循环，直到当前工单排完
        int maxIndex = compositeShiftCapacities.size() - 1;
        // Walks the composite shifts in order. Setup time is charged once per shift, then whole
        // batches are placed until the order is done or less than one batch of time remains.
        for (int index = 0; index <= maxIndex; index++) {
            CompositeShiftCapacity compositeShiftCapacity = compositeShiftCapacities.get(index);
            BigDecimal shiftRemainingCapacity = compositeShiftCapacity.getRemainingCapacity();
            if (shiftRemainingCapacity.compareTo(BigDecimal.ZERO) <= 0) {
                // 当前班次剩余产能小于0，则继续下一个班次
                continue;
            }
            // A shift held by an existing order moves the line's work-in-progress to that order
            // and its time is wiped, so the next shift's changeover is computed from the occupying
            // material.
            if (this.handleScheduledShift(lineCapacity, compositeShiftCapacity)) {
                // 当前班次已存在排程则继续下一个班次
                compositeShiftCapacity.clearRemainingCapacity();
                continue;
            }
            if (compositeShiftCapacity.isResourceOccupied()) {
                // 当前班次资源占用，继续下一个班次
                compositeShiftCapacity.clearRemainingCapacity();
                continue;
            }
            // The last shift has no successor to protect. Otherwise the current shift is skipped,
            // with its capacity left as it is, when its free time could not cover the changeover
            // into an occupied next shift.
            if (index < maxIndex) {
                // 若当前班次不为最后一个班次，则判断当前班次剩余产能是否能满足下一个班次互斥和换型
                if (this.checkNextShiftOccupied(lineCapacity, unitCapacity, compositeShiftCapacity, compositeShiftCapacities.get(index + 1))) {
                    // 当前班次剩余产能不足以满足下一个已占用班次的转产，跳过当前班次
                    continue;
                }
            }
            WipInfo wipInfo = lineCapacity.getWipInfo();
            Shift shift = compositeShiftCapacity.getShift();
            // 从资源为从产能ID, 即物料ID
            final long fromResourceId = wipInfo.getResourceId();
            // 到资源为待排物料ID
            long toResourceId = orderCapacity.getMaterialId();
            // 排产日期
            Date schedulingDate  = compositeShiftCapacity.getSchedulingDate();
            // 物料互斥校验
            ConstraintResult constraintResult = this.validateMutualExclusion(orderCapacity, lineCapacity, wipInfo, toResourceId, shift, schedulingDate);
            // In batch mode any mutual-exclusion failure clears this and all later shifts of the
            // list and stops, whatever action the result carries.
            if (constraintResult.isNotSatisfied()) {
                // 若互斥校验不满足，接下来的班次也同样不满足，直接退出循环
                clearRemaingCapacity(compositeShiftCapacities, index, maxIndex);
                break;
            }
            // 转产时间 (秒)
            BigDecimal changeoverTime = getChangeoverTime(lineCapacity, fromResourceId, toResourceId);
            // 转产信息规则校验
            constraintResult = this.validateChangeoverLimit(orderCapacity, lineCapacity, wipInfo, changeoverTime, shift, schedulingDate);
            // The changeover limit is checked with the real changeover time, before the
            // ignore-loss option below can zero it, so counts still apply when loss is ignored.
            if (constraintResult.isNotSatisfied()) {
                // 若转产信息不满足，接下来的班次同样不满足，直接退出循环
                clearRemaingCapacity(compositeShiftCapacities, index, maxIndex);
                break;
            }
            // 若开启了忽略转产损失，则置为0
            if (getSchedulingConfig().getIgnoreChangeLineLoss()) {
                // Only the time charged is zeroed. The limit check above has already run.
                changeoverTime = BigDecimal.ZERO;
            }
            // 生产准备时间 (秒)
            BigDecimal preparationTime = getPreparationTime(unitCapacity, wipInfo.getOrderId(), orderCapacity.getId());
            // 切换时间 (秒)
            BigDecimal resourceSwitchTime = getResourceSwitchTime(lineCapacity, wipInfo.getResources(), unitCapacity.getProductionUnit().getAuxResource());
            // 总转产时间 (转产时间 + 生产准备时间 + 资源切换时间)
            BigDecimal totalRequiredTime = changeoverTime.add(preparationTime).add(resourceSwitchTime);
            // Setup that uses up the whole remaining time makes the shift useless for this order.
            // Without a later available shift the loop ends and the shift keeps its capacity.
            // Otherwise the shift is cleared and the work-in-progress points at it.
            if (totalRequiredTime.compareTo(shiftRemainingCapacity) >= 0) {
                // 转产时间大于等于当前班次剩余产能，继续下一个班次
                if (!hasNextAvailableShift(index, compositeShiftCapacities)) {
                    // 没有下一个班次，直接退出循环
                    break;
                }
                compositeShiftCapacity.clearRemainingCapacity();
                // 按班次排产，切换班次需要更新wipInfo指向下一个班次
                lineCapacity.updateWipInfo(orderCapacity, unitCapacity, compositeShiftCapacity);
            } else {
                // 转产时间小于当前班次剩余产能，则计算当前班次的剩余产能
                shiftRemainingCapacity = compositeShiftCapacity.calculateRemainingCapacity(totalRequiredTime, true);
                // Less than one batch of time is left after setup. If the batch count rounds to
                // zero, the shift is given up when another available shift exists, and the pass
                // ends when none does.
                if (shiftRemainingCapacity.compareTo(batchCapacity) < 0) {
                    // 当前班次的剩余产能不足以生产1批次, 并且不能追加完成，则继续下一个班次
                    boolean canAdditionPossible = (index == maxIndex);
                    // 当剩余产能较小时可能无法生产1批次的产能
                    BigDecimal actualSchedulingQty = calculateActualQty(shiftRemainingCapacity, unitCapacity, canAdditionPossible);
                    if (actualSchedulingQty.compareTo(BigDecimal.ZERO) <= 0) {
                        if (hasNextAvailableShift(index, compositeShiftCapacities)) {
                            // 还有下一个班次可用，则清空当前班次剩余产能
                            compositeShiftCapacity.clearRemainingCapacity();
                            // 按班次排产，切换班次需要更新wipInfo指向下一个班次
                            lineCapacity.updateWipInfo(orderCapacity, unitCapacity, compositeShiftCapacity);
                            continue;
                        } else {
                            // 若没有下一个班次时无法生产则直接退出循环
                            break;
                        }
                    }
                }
                // 在当前班次内按批次生产，直到当前工单排完或班次产能不足1批次
                BigDecimal schedulingQty;
                // Example: batch size 50, 600 s per batch, 2000 s left after setup, order 120.
                // Batches of 50 (1400 s left), 50 (800 s) and 20 (200 s) are placed, and the order
                // is finished.
                while (orderRemainingQty.compareTo(BigDecimal.ZERO) > 0
                        && shiftRemainingCapacity.compareTo(batchCapacity) >= 0) {
                    // 添加到排产结果
                    schedulingDate = compositeShiftCapacity.getSchedulingDate();
                    // 排产数量 = min(当前工单剩余数量, 生产批量)
                    schedulingQty = orderRemainingQty.min(batchSize);
                    // Every batch, including a short final one such as 20 of 50, is charged a full
                    // batchCapacity of seconds.
                    this.addSchedulingResult(schedulingDate, orderCapacity, lineCapacity,
                            unitCapacity, compositeShiftCapacity, schedulingQty, batchCapacity, resourceSwitchTime);
                    // 更新剩余未排数量
                    orderRemainingQty = orderRemainingQty.subtract(schedulingQty);
                    // 更新班次剩余产能
                    shiftRemainingCapacity = shiftRemainingCapacity.subtract(batchCapacity);
                }
                // A finished order leaves the shift's leftover time in place for the next order.
                // An unfinished one falls through and clears the shift.
                if (orderRemainingQty.compareTo(BigDecimal.ZERO) <= 0) {
                    // 当前工单已排完
                    break;
                }
                // Time left that is shorter than one batch is discarded for this order, so the
                // loop moves to the next shift instead of reusing the remainder.
                compositeShiftCapacity.clearRemainingCapacity();
            }
        }
        // The remaining quantity is written back once at the end. The date loops and schedule read
        // it from the order capacity, not from any return value.
        orderCapacity.setRemainingQty(orderRemainingQty);
    }

    /**
     * Builds a result with the order, date, line and unit. Each call consumes the next sequence
     * number of the line, so results on one line are numbered in the order they are created.
     */
    private SchedulingResult createSchedulingResult(OrderCapacity orderCapacity, LineCapacity lineCapacity, UnitCapacity unitCapacity, Date schedulingDate) {
        Order order = orderCapacity.getUnScheduledOrder().getOrder();
        ProductionLine productionLine = lineCapacity.getProductionLine();
        final SchedulingResult schedulingResult = new SchedulingResult();
        schedulingResult.setOrder(order);
        schedulingResult.setScheduleDate(schedulingDate);
        schedulingResult.setLineId(productionLine.getId());
        // The production-unit id field is filled with the order's material id, which is also how
        // surplus results fill it.
        schedulingResult.setProductionUnitId(order.getMaterielId());
        schedulingResult.setCreatorgid(productionLine.getCreatorgid());
        schedulingResult.setScheduleSeq(lineCapacity.incrementAndGetSeq());
        schedulingResult.setProductionUnit(unitCapacity.getProductionUnit());
        schedulingResult.setProductionLineId(productionLine.getProductionlineid());
        return schedulingResult;
    }

    /**
     * Appends a message under the order's own id. Messages are joined with a newline, so two rule
     * failures on one order read as two lines.
     */
    private void addExceptionMessage(UnScheduledOrder unScheduledOrder, String message) {
        String exceptionMessage = unScheduledOrder.getExceptionMessage();
        if (StringUtils.isEmpty(exceptionMessage)) {
            exceptionMessage = message;
        } else {
            exceptionMessage = exceptionMessage + "\n" + message;
        }
        unScheduledOrder.setExceptionMessage(exceptionMessage);
        exceptionOrderMap.put(unScheduledOrder.getId(), unScheduledOrder);
    }

    /**
     * Keys the entry by planSeq, the 1-based position of a result in schedulingResults, so
     * messages about the same result collect on one copy. The first message for a position copies
     * the unscheduled order and stamps that position on it.
     */
    private void addExceptionMessage(UnScheduledOrder unScheduledOrder, long planSeq, String message) {
        UnScheduledOrder newUnScheduledOrder = exceptionOrderMap.get(planSeq);
        if (newUnScheduledOrder == null) {
            newUnScheduledOrder = unScheduledOrder.copy();
            newUnScheduledOrder.setPlanSeq((int) planSeq);
        }
        String exceptionMessage = newUnScheduledOrder.getExceptionMessage();
        if (StringUtils.isEmpty(exceptionMessage)) {
            exceptionMessage = message;
        } else {
            exceptionMessage = exceptionMessage + "\n" + message;
        }
        newUnScheduledOrder.setExceptionMessage(exceptionMessage);
        exceptionOrderMap.put(planSeq, newUnScheduledOrder);
    }

    /**
     * 基于班次粒度为工单初始化排产
     *
     * @param schedulingDate        排产日期
     * @param orderCapacity         订单产能
     * @param lineCapacity          产线产能
     * @param unitCapacity          生产单元产能
     * @param compositeShiftCapacities 班次产能
     */
    private void doScheduleByShift(Date schedulingDate, OrderCapacity orderCapacity, LineCapacity lineCapacity, UnitCapacity unitCapacity, List<CompositeShiftCapacity> compositeShiftCapacities) {
        // 当前工单未排数量
        BigDecimal orderRemainingQty = orderCapacity.getRemainingQty();
        // Besides logging, the pass below places either the whole remaining quantity in one shift
        // when it fits, or as many whole batches as the shift allows, moving on shift by shift.
        log.info("SCHEDULE-SHIFT: 开始按班次排产, 订单ID={}, 物料ID={}, 订单剩余数量={}, 排产日期={}", 
                orderCapacity.getUnScheduledOrder().getOrder().getEntryId(), 
                orderCapacity.getMaterialId(), orderRemainingQty, schedulingDate);
        // 获取每个班次的最后索引
        Map<Long, Integer> lastShiftIndexMap = getLastIndexOfEachShift(compositeShiftCapacities);
        // 按班次循环，直到当前工单排完
        int maxIndex = compositeShiftCapacities.size() - 1;
        for (int index = 0; index <= maxIndex; index++) {
            CompositeShiftCapacity compositeShiftCapacity = compositeShiftCapacities.get(index);
            BigDecimal shiftRemainingCapacity = compositeShiftCapacity.getRemainingCapacity();
            if (shiftRemainingCapacity.compareTo(BigDecimal.ZERO) <= 0) {
                // 当前班次剩余产能小于0，则继续下一个班次
                continue;
            }
            if (this.handleScheduledShift(lineCapacity, compositeShiftCapacity)) {
                // 当前班次已存在排程则继续下一个班次
                compositeShiftCapacity.clearRemainingCapacity();
                continue;
            }
            if (compositeShiftCapacity.isResourceOccupied()) {
                // 当前班次资源占用，继续下一个班次
                compositeShiftCapacity.clearRemainingCapacity();
                continue;
            }
            // As in batch mode, the current shift is skipped without clearing when its free time
            // cannot cover the changeover into an already occupied next shift.
            if (index < maxIndex) {
                // 若当前班次不为最后一个班次，则判断当前班次剩余产能是否能满足下一个班次互斥和换型
                if (this.checkNextShiftOccupied(lineCapacity, unitCapacity, compositeShiftCapacity, compositeShiftCapacities.get(index + 1))) {
                    // 当前班次剩余产能不足以满足下一个已占用班次的转产，跳过当前班次
                    continue;
                }
            }
            WipInfo wipInfo = lineCapacity.getWipInfo();
            Shift shift = compositeShiftCapacity.getShift();
            // 从资源为从产能ID, 即物料ID
            final long fromResourceId = wipInfo.getResourceId();
            // 到资源为待排物料ID
            long toResourceId = orderCapacity.getMaterialId();
            // 物料互斥校验
            ConstraintResult constraintResult = this.validateMutualExclusion(orderCapacity, lineCapacity, wipInfo, toResourceId, shift, schedulingDate);
            // A CONTINUE action is produced only at shift granularity, where another shift may
            // have no conflict. At day granularity (scheduleByDate) the BREAK action clears the
            // rest of the day.
            if (constraintResult.isNotSatisfied()) {
                // 不满足互斥约束：非按班次时清空其余班次并退出，按班次时仅跳过当前班次
                if (Action.CONTINUE != constraintResult.getAction()) {
                    clearRemaingCapacity(compositeShiftCapacities, index, maxIndex);
                    break;
                }
                compositeShiftCapacity.clearRemainingCapacity();
                continue;
            }
            // 转产时间 (秒)
            BigDecimal changeoverTime = getChangeoverTime(lineCapacity, fromResourceId, toResourceId);
            // 转产信息规则校验
            constraintResult = this.validateChangeoverLimit(orderCapacity, lineCapacity, wipInfo, changeoverTime, shift, schedulingDate);
            // Same handling as the exclusion check above. At shift granularity the changeover
            // count is per shift, so a later shift may still be under the limit.
            if (constraintResult.isNotSatisfied()) {
                // 不满足转产次数约束：非按班次时清空其余班次并退出，按班次时仅跳过当前班次
                if (Action.CONTINUE != constraintResult.getAction()) {
                    clearRemaingCapacity(compositeShiftCapacities, index, maxIndex);
                    break;
                }
                compositeShiftCapacity.clearRemainingCapacity();
                continue;
            }
            // 若开启了忽略转产损失，则置为0
            if (getSchedulingConfig().getIgnoreChangeLineLoss()) {
                changeoverTime = BigDecimal.ZERO;
            }
            // 生产准备时间 (秒)
            BigDecimal preparationTime = getPreparationTime(unitCapacity, wipInfo.getOrderId(), orderCapacity.getId());
            // 切换时间 (秒)
            BigDecimal resourceSwitchTime = getResourceSwitchTime(lineCapacity, wipInfo.getResources(), unitCapacity.getProductionUnit().getAuxResource());
            // 总转产时间 (转产时间 + 生产准备时间 + 资源切换时间)
            BigDecimal totalRequiredTime = changeoverTime.add(preparationTime).add(resourceSwitchTime);
            if (totalRequiredTime.compareTo(shiftRemainingCapacity) >= 0) {
                // 转产时间大于等于当前班次剩余产能，继续下一个班次
                if (!hasNextAvailableShift(index, compositeShiftCapacities)) {
                    // 没有下一个班次，直接退出循环
                    break;
                }
                compositeShiftCapacity.clearRemainingCapacity();
                // 按班次排产，切换班次需要更新wipInfo指向下一个班次
                lineCapacity.updateWipInfo(orderCapacity, unitCapacity, compositeShiftCapacity);
            } else {
                // 转产时间小于当前班次剩余产能，则计算当前班次的剩余产能
                shiftRemainingCapacity = compositeShiftCapacity.calculateRemainingCapacity(totalRequiredTime, true);
                // 当前工单全部产量的产能
                BigDecimal orderRemainingCapacity = calculateOrderCapacity(orderRemainingQty, lineCapacity, unitCapacity, schedulingDate);
                BigDecimal remainingCapacity = orderRemainingCapacity.subtract(shiftRemainingCapacity);
                // Example: 100 units at 30 s need 3000 s. A shift with 3600 s left after setup
                // takes all 100 in one result charged 3000 s, and the pass ends.
                if (remainingCapacity.compareTo(BigDecimal.ZERO) <= 0) {
                    // 当前班次的剩余产能大于当前工单全部产量的产能，并且当前工单可以在当前班次生产完
                    // 添加到排产结果
                    this.addSchedulingResult(schedulingDate, orderCapacity, lineCapacity, unitCapacity,
                            compositeShiftCapacity, orderRemainingQty, orderRemainingCapacity, resourceSwitchTime);
                    // 更新剩余未排数量
                    orderRemainingQty = BigDecimal.ZERO;
                    break;
                }
                // 是否允许追加一批次
                boolean canAdditionPossible = canAdditionPossible(index, maxIndex, shift, lastShiftIndexMap);
                // 生产数量
                BigDecimal actualSchedulingQty = calculateActualQty(shiftRemainingCapacity, unitCapacity, canAdditionPossible);
                if (actualSchedulingQty.compareTo(BigDecimal.ZERO) <= 0) {
                    if (hasNextAvailableShift(index, compositeShiftCapacities)) {
                        // 还有下一个班次可用，则清空当前班次剩余产能
                        compositeShiftCapacity.clearRemainingCapacity();
                        // 按班次排产，切换班次需要更新wipInfo指向下一个班次
                        lineCapacity.updateWipInfo(orderCapacity, unitCapacity, compositeShiftCapacity);
                        continue;
                    } else {
                        // 若没有下一个班次时无法生产则直接退出循环
                        break;
                    }
                }
                // 实际生产数量所需产能
                BigDecimal actualSchedulingCapacity = SchedulingUtils.calculateCapacity(actualSchedulingQty, unitCapacity.getSecondsPerUnit());
                // 添加到排产结果
                addSchedulingResult(schedulingDate, orderCapacity, lineCapacity, unitCapacity,
                        compositeShiftCapacity, actualSchedulingQty, actualSchedulingCapacity, resourceSwitchTime);
                // 更新剩余未排数量
                orderRemainingQty = orderRemainingQty.subtract(actualSchedulingQty);
                if (orderRemainingQty.compareTo(BigDecimal.ZERO) <= 0) {
                    // 当前工单已排完
                    break;
                }
                // After a partial placement the shift's leftover time is discarded, and the
                // remaining quantity moves on to the next composite entry.
                compositeShiftCapacity.clearRemainingCapacity();
            }
        }
        orderCapacity.setRemainingQty(orderRemainingQty);
    }

    /**
     * Clears both ends inclusive. Callers pass the current index and the last index to give up the
     * rest of the list.
     */
    private void clearRemaingCapacity(List<CompositeShiftCapacity> compositeShiftCapacities, int fromIndex, int toIndex) {
        for (int i = fromIndex; i <= toIndex; i++) {
            CompositeShiftCapacity compositeShiftCapacity = compositeShiftCapacities.get(i);
            compositeShiftCapacity.clearRemainingCapacity();
        }
    }

    /**
     * Decides whether the batch count may round up. It is never allowed unless adding by beat is
     * enabled in the config.
     */
    private boolean canAdditionPossible(int index, int maxIndex, Shift shift, Map<Long, Integer> lastShiftIndexMap) {
        // 需要追加一批次?
        boolean canAdditionPossible;
        if (getSchedulingConfig().getAddByBeat()) {
            // At shift granularity the map from getLastIndexOfEachShift gives the last entry of
            // this shift. Other granularities compare against the end of the whole list.
            canAdditionPossible = isScheduleByShift() ? index == lastShiftIndexMap.get(shift.getShiftId())
                    : (index == maxIndex);
        } else {
            canAdditionPossible = false;
        }
        return canAdditionPossible;
    }

    /**
     * Later indices overwrite earlier ones, so shifts [A, A, B] give A→1 and B→2. Other
     * granularities get an empty map, which canAdditionPossible does not read in that case.
     */
    private Map<Long, Integer> getLastIndexOfEachShift(List<CompositeShiftCapacity> compositeShiftCapacities) {
        if (isScheduleByShift()) {
            final Map<Long, Integer> lastShiftIndexMap = new HashMap<>(16);
            int compositeShiftCapacitiesSize = compositeShiftCapacities.size();
            for (int i = 0; i < compositeShiftCapacitiesSize; i++) {
                CompositeShiftCapacity compositeShiftCapacity = compositeShiftCapacities.get(i);
                lastShiftIndexMap.put(compositeShiftCapacity.getShiftId(), i);
            }
            return lastShiftIndexMap;
        }
        return Collections.emptyMap();
    }

    private boolean isScheduleByShift() {
        return granularity == ScheduleGranularity.SHIFT;
    }

    /**
     * Records one placement. The order of steps matters: the work-in-progress is updated first,
     * then the start shift and index are read before resetStartAndEndTime advances the composite
     * past the consumed seconds, and the end is read afterwards.
     */
    private void addSchedulingResult(Date schedulingDate, OrderCapacity orderCapacity, LineCapacity lineCapacity, UnitCapacity unitCapacity, CompositeShiftCapacity compositeShiftCapacity,
            BigDecimal schedulingQty, BigDecimal schedulingCapacity, BigDecimal resourceSwitchTime) {
        // 更新产线当前工单信息
        lineCapacity.updateWipInfo(orderCapacity, unitCapacity, compositeShiftCapacity);
        // 取当前班次索引
        int startIndex = compositeShiftCapacity.getShiftIndex();
        // 取开始班次
        Shift startShift = compositeShiftCapacity.getShift();
        // 记录已排物料，供互斥校验使用
        this.addScheduledResource(lineCapacity, orderCapacity.getMaterialId(), isScheduleByShift() ? startShift.getShiftId() : 0, schedulingDate);
        // 添加到排产结果
        SchedulingResult schedulingResult = this.createSchedulingResult(orderCapacity, lineCapacity, unitCapacity, schedulingDate);
        schedulingResult.setScheduleQty(schedulingQty);
        // 记录原班次开始时间
        Date startTime = compositeShiftCapacity.getStartTime();
        schedulingResult.setScheduleStartTime(startTime);
        // 记录更新占用时间时，需要占用的时间段，供后续追加到占用时间段中
        List<TimeWindow> occupiedTimeWindows = new ArrayList<>(10);
        // Consumes the charged seconds from the composite's start. Every occupied sub-window it
        // reports, one per shift touched, is collected for auxiliary-resource bookkeeping.
        compositeShiftCapacity.resetStartAndEndTime(schedulingCapacity, (occupiedStartTime, occupiedEndTime) -> {
            occupiedTimeWindows.add(new TimeWindow(occupiedStartTime, occupiedEndTime));
        });
        // 记录新班次结束时间
        Date endTime = compositeShiftCapacity.getEndTime();
        // The end time is pushed past the shift time by any production cycle beyond the batch
        // time, so the result ends when the last batch actually completes.
        schedulingResult.setScheduleEndTime(this.calculateScheduledEndTime(endTime, unitCapacity));
        int endIndex = compositeShiftCapacity.getShiftIndex();
        // The real shift id is set only if the placement stayed within its start shift or ended
        // exactly at that shift's end. Otherwise only the shift-time id identifies it.
        if (startIndex == endIndex || compositeShiftCapacity.getShiftCapacity(startIndex).getEndTime().compareTo(endTime) == 0) {
            // 排产未跨班次时，记录开始班次
            schedulingResult.setShiftId(startShift.getShiftRealId());
        }
        // 跨班次时不设置班次ID，仅记录班次时间ID
        schedulingResult.setShiftTimeId(startShift.getShiftId());
        this.addSchedulingResult(schedulingResult, orderCapacity);
        // 更新辅助资源的占用时间
        List<Resource> resources = unitCapacity.getProductionUnit().getAuxResource();
        // Only the first occupied window is extended backwards by the resource switch time. Later
        // windows, which continue across shifts, are recorded as they are.
        if (!resources.isEmpty()) {
            for (int i = 0; i < occupiedTimeWindows.size(); i++) {
                TimeWindow timeWindow = occupiedTimeWindows.get(i);
                if (i == 0) {
                    this.addResourceOccupation(resources, timeWindow.getStartTime(), timeWindow.getEndTime(), resourceSwitchTime);
                } else {
                    this.addResourceOccupation(resources, timeWindow);
                }
            }
        }
    }

    /**
     * Guards against starting this order in a shift when the next shift already belongs to another
     * order. This shift's time must also cover the changeover from this unit's material to that
     * order's material.
     */
    private boolean checkNextShiftOccupied(LineCapacity lineCapacity, UnitCapacity unitCapacity, CompositeShiftCapacity compositeShiftCapacity, CompositeShiftCapacity nextCompositeShiftCapacity) {
        if (!nextCompositeShiftCapacity.isScheduledOccupied()) {
            // 下一个班次还没有占用，不需要计算
            return false;
        }
        // 下一个班次已占用，判断当前班次是否能满足切换到下一个班次所需的转产时间
        ProductionUnit fromProductionUnit = unitCapacity.getProductionUnit();
        OccupiedCapacity occupiedCapacity = nextCompositeShiftCapacity.getOccupiedCapacity();
        ProductionUnit toProductionUnit = occupiedCapacity.getProductionUnit();
        // 工单开始后的转产时间
        BigDecimal changeoverTime = getChangeoverTime(lineCapacity, fromProductionUnit.getPronumid(), occupiedCapacity.getMaterialId());
        // 开工后的切换时间
        BigDecimal resourceSwitchTime = getResourceSwitchTime(lineCapacity, fromProductionUnit.getAuxResource(), occupiedCapacity.getResources());
        // 下一个工单准备时间
        BigDecimal prepartionTime = (toProductionUnit == null) ? BigDecimal.ZERO
                : SchedulingUtils.toSeconds(toProductionUnit.getWorkhourunit(), toProductionUnit.getPropreparhours());
        // 总转产时间
        BigDecimal totalRequiredTime = resourceSwitchTime.add(changeoverTime).add(prepartionTime);
        // 当前班次的剩余产能
        BigDecimal shiftRemainingCapacity = compositeShiftCapacity.calculateRemainingCapacity(totalRequiredTime, false);
        // Computed with false, so the free time is only measured for this check. A result of zero
        // or less tells the caller to skip the current shift.
        return shiftRemainingCapacity.compareTo(BigDecimal.ZERO) <= 0;
    }

    /**
     * 处理已被占用的班次：更新在制信息并记录辅助资源占用
     *
     * @param lineCapacity          产线产能
     * @param compositeShiftCapacity   班次产能
     * @return 班次已被占用时返回true
     */
    private boolean handleScheduledShift(LineCapacity lineCapacity, CompositeShiftCapacity compositeShiftCapacity) {
        // Occupied shifts are never scheduled into, but they still change the line's state for the
        // next shift.
        if (compositeShiftCapacity.isScheduledOccupied()) {
            ShiftCapacity shiftCapacity = compositeShiftCapacity.getCurrnetShiftCapacity();
            WipInfo wipInfo = lineCapacity.getWipInfo();
            List<Resource> fromResources = wipInfo.getResources();
            OccupiedCapacity occupiedCapacity = shiftCapacity.getOccupiedCapacity();
            // 更新wipInfo
            lineCapacity.updateWipInfo(shiftCapacity, occupiedCapacity);
            // 获取占用工单的相关信息
            List<Resource> toResources = occupiedCapacity.getResources();
            // The occupying order's resources are marked busy for the occupied shift, extended
            // back by the switch time from the previous resources.
            if (!toResources.isEmpty()) {
                BigDecimal resourceSwitchTime = getResourceSwitchTime(lineCapacity, fromResources, toResources);
                // 记录辅助资源的占用时间
                this.addResourceOccupation(toResources, shiftCapacity.getStartTime(), shiftCapacity.getEndTime(), resourceSwitchTime);
            }
            return true;
        }
        return false;
    }

    /**
     * Records the window on every resource, moved earlier by the switch time. Example: a start of
     * 08:00 with 900 s of switching becomes 07:45, and fractions of a second are dropped by
     * intValue.
     */
    private void addResourceOccupation(List<Resource> resources, Date occupiedStartTime, Date occupiedEndTime,
            BigDecimal resourceSwitchTime) {
        if (resourceSwitchTime.compareTo(BigDecimal.ZERO) > 0) {
            occupiedStartTime = DateUtils.addSecond(occupiedStartTime, -resourceSwitchTime.intValue());
        }
        this.addResourceOccupation(resources, new TimeWindow(occupiedStartTime, occupiedEndTime));
    }

    /**
     * 新增资源占用时间段
     *
     * @param resources  资源列表
     * @param timeWindow 占用时间段
     */
    private void addResourceOccupation(List<Resource> resources, TimeWindow timeWindow) {
        // All listed resources get the same window. getResourceTimeWindows later reads these
        // windows back when a unit using any of these resources is considered.
        for (Resource resource : resources) {
            ResourceCapacity resourceCapacity = schedulingManager.getOrCreateResourceCapacity(resource);
            resourceCapacity.addOccupiedTimeWindow(timeWindow);
        }
    }

    /**
     * Looks at every later entry, not just the next one, so a run of exhausted shifts followed by
     * one available shift still counts.
     */
    private boolean hasNextAvailableShift(int index, List<CompositeShiftCapacity> compositeShiftCapacities) {
        for (int i = index + 1; i < compositeShiftCapacities.size(); i++) {
            CompositeShiftCapacity compositeShiftCapacity = compositeShiftCapacities.get(i);
            if (compositeShiftCapacity.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算实际生产数量
     *
     * @param capacity           产能(秒)
     * @param unitCapacity       生产单元产能
     * @param canAdditionPossible 是否允许追加一批次
     * @return 实际生产数量
     */
    private BigDecimal calculateActualQty(BigDecimal capacity, UnitCapacity unitCapacity, boolean canAdditionPossible) {
        // Whole batches only: the count rounds up only when an extra batch is allowed. Example:
        // 1000 s over 300 s per batch is 3.33, giving 3 or 4, and with a beat of 10 that is 30 or
        // 40 units. A zero batch capacity makes the divide throw.
        RoundingMode roundingMode = canAdditionPossible ? RoundingMode.UP : RoundingMode.DOWN;
        // 批次数 = 产能 / 每批次产能
        return capacity.divide(unitCapacity.getBatchCapacity(), 0, roundingMode)
                // 产量 = 批次数 * 每批次产量
                .multiply(unitCapacity.getProductionUnit().getBeat());
    }

    private Date calculateScheduledEndTime(Date endTime, UnitCapacity unitCapacity) {
        // Example: a production cycle of 900 s and a batch time of 600 s move the end 300 s later.
        // A cycle no longer than the batch time leaves the end unchanged.
        BigDecimal time = unitCapacity.getProductionCycle().subtract(unitCapacity.getBatchCapacity());
        if (time.compareTo(BigDecimal.ZERO) <= 0) {
            return endTime;
        }
        return DateUtils.addSecond(endTime, time.intValue());
    }

    /**
     * Records a placed material only for lines with mutual-exclusion rules, so
     * validateMutualExclusion has nothing to check on other lines.
     */
    private void addScheduledResource(LineCapacity lineCapacity, Long materialId, long shiftId, Date schedulingDate) {
        long productionLineId = lineCapacity.getProductionLine().getId();
        if (ruleManager.hasMutualExclusionService(productionLineId)) {
            // 记录已排的互斥校验资源
            lineCapacity.addScheduledResource(granularity, materialId, shiftId, schedulingDate);
        }
    }

    /**
     * 校验物料互斥关系
     *
     * @param orderCapacity  订单产能（用于获取待排物料ID）
     * @param lineCapacity   产线产能（用于获取产线ID）
     * @param wipInfo        当前在制品信息（用于获取物料信息）
     * @param toResourceId   目标资源ID(待排物料ID)
     * @param shift          班次
     * @param schedulingDate 排产日期
     * @return 约束校验结果
     */
    private ConstraintResult validateMutualExclusion(OrderCapacity orderCapacity, LineCapacity lineCapacity,
            WipInfo wipInfo, Long toResourceId, Shift shift, Date schedulingDate) {
        // Continuing the same material never conflicts, so the check returns satisfied at once.
        long fromResourceId = wipInfo.getResourceId();
        if (Objects.equals(fromResourceId, toResourceId)) {
            return new ConstraintResult(true);
        }
        long productionLineId = lineCapacity.getProductionLine().getId();
        // The initial work-in-progress on the line is checked against the new material at every
        // non-shift granularity. At shift granularity it is checked only in the shift where that
        // work-in-progress sits.
        if (wipInfo.isInitial()) {
            boolean shouldValidate = granularity != ScheduleGranularity.SHIFT || shift.getShiftId() == wipInfo.getShiftId();
            if (shouldValidate) {
                // 校验初始在制物料是否与待排物料互斥
                if (ruleManager.isMutuallyExclusive(productionLineId, fromResourceId, toResourceId)) {
                    // 存在互斥关系，不满足待排产品
                    orderCapacity.setConstrained(true);
                    addExceptionMessage(orderCapacity.getUnScheduledOrder(), SchedulingExceptions.initMaterialExclusionConflict());
                    return new ConstraintResult(granularity == ScheduleGranularity.SHIFT ? Action.CONTINUE : Action.BREAK, false);
                }
            }
        }
        // The lookup key follows the granularity: the shift id, the date's milliseconds, or 0 for
        // the whole run. This matches the keys used when materials are recorded.
        final Set<Long> scheduledResources;
        if (granularity == ScheduleGranularity.SHIFT && shift != null) {
            // 按班次取已排物料
            scheduledResources = lineCapacity.getScheduledResources(shift.getShiftId());
        } else if (granularity == ScheduleGranularity.DAY && schedulingDate != null) {
            // 按日期取已排物料
            scheduledResources = lineCapacity.getScheduledResources(schedulingDate.getTime());
        } else {
            // 不区分班次和日期
            scheduledResources = lineCapacity.getScheduledResources(0L);
        }
        // Conflicts with any material already placed under the same key fail the check. The order
        // is marked constrained and a message is appended before returning.
        for (Long scheduledResource : scheduledResources) {
            // 校验当前物料与已排程的物料是否互斥
            if (ruleManager.isMutuallyExclusive(productionLineId, toResourceId, scheduledResource)) {
                // 存在互斥关系，不满足待排产品
                orderCapacity.setConstrained(true);
                addExceptionMessage(orderCapacity.getUnScheduledOrder(), SchedulingExceptions.materialExclusionConflict());
                return new ConstraintResult(granularity == ScheduleGranularity.SHIFT ? Action.CONTINUE : Action.BREAK, false);
            }
        }
        return new ConstraintResult(true);
    }


    /**
     * 校验转产信息规则
     *
     * @param orderCapacity  订单产能(待排订单信息，用于获取订单ID)
     * @param lineCapacity   产线产能(用于获取产线ID)
     * @param wipInfo        当前在制品信息（用于获取班次，初始信息）
     * @param changeoverTime 转产时间（用于判断是否有转产）
     * @param shift          班次（用于获取班次）
     * @param schedulingDate 排产日期（用于获取排产日期）
     * @return 约束校验结果
     */
    private ConstraintResult validateChangeoverLimit(OrderCapacity orderCapacity, LineCapacity lineCapacity,
            WipInfo wipInfo, BigDecimal changeoverTime, Shift shift, Date schedulingDate) {
        // Without a changeover there is nothing to count. Ignoring changeover numbers skips the
        // rule entirely.
        if (getSchedulingConfig().getIgnoreChangeLineNum() || changeoverTime.compareTo(BigDecimal.ZERO) == 0) {
            return new ConstraintResult(true);
        }
        long productionLineId = lineCapacity.getProductionLine().getId();
        // 获取产线最大转产次数
        int maxChangeoverCount = ruleManager.getMaxChangeoverCount(productionLineId);
        if (maxChangeoverCount == 0) {
            // 0表示无限制
            return new ConstraintResult(true);
        }
        final int changeoverCount;
        if (granularity == ScheduleGranularity.SHIFT) {
            // The count is raised only when the work-in-progress is in the same shift, meaning a
            // real changeover inside it. Otherwise the current count is only read. Example: with a
            // maximum of 2, a third changeover in one shift gives 3 > 2 and fails.
            if (wipInfo.getShiftId() == shift.getShiftId()) {
                // 增加转产次数
                changeoverCount = lineCapacity.addChangeoverCount(shift.getShiftId());
            } else {
                changeoverCount = lineCapacity.getChangeoverCount(shift.getShiftId());
            }
        } else if (granularity == ScheduleGranularity.DAY) {
            if (wipInfo.getDate().compareTo(schedulingDate) == 0) {
                // 增加转产次数
                changeoverCount = lineCapacity.addChangeoverCount(schedulingDate.getTime());
            } else {
                changeoverCount = lineCapacity.getChangeoverCount(schedulingDate.getTime());
            }
        } else {
            // In batch mode every changeover adds to the single run-wide counter under key 0.
            changeoverCount = lineCapacity.addChangeoverCount(0L);
        }
        // 判断是否超过最大转产次数
        boolean exceedChangeoverLimit = changeoverCount > maxChangeoverCount;
        if (exceedChangeoverLimit) {
            orderCapacity.setConstrained(true);
            addExceptionMessage(orderCapacity.getUnScheduledOrder(), SchedulingExceptions.exceedChangeoverLimit(lineCapacity.getNumber(), maxChangeoverCount));
        }
        // The count is raised even when the limit is then exceeded, so a rejected changeover still
        // counts toward later checks under the same key.
        return new ConstraintResult(granularity == ScheduleGranularity.SHIFT ? Action.CONTINUE : Action.BREAK, !exceedChangeoverLimit);
    }


    /**
     * 处理订单余量
     *
     * @param productionUnit 生产单元
     * @param lineCapacity   产线产能
     * @param orderCapacity  订单产能（剩余数量会被更新）
     */
    private void handleSurplusCapacity(ProductionUnit productionUnit, LineCapacity lineCapacity, OrderCapacity orderCapacity) {
        // First uses any surplus left by an earlier order of the same material on this line, then
        // rounds what is left up to whole batches and stores the extra as new surplus.
        UnScheduledOrder unScheduledOrder = orderCapacity.getUnScheduledOrder();
        // 物料ID
        Long materialId = unScheduledOrder.getOrder().getMaterielId();
        // 订单剩余数量
        BigDecimal orderQty = orderCapacity.getRemainingQty();
        SurplusCapacity surplusCapacity = lineCapacity.getSurplusCapacity(materialId);
        if (surplusCapacity != null) {
            // A surplus not yet tied to a result is left alone. The init flag stays false, so the
            // next date's pass tries again.
            if (surplusCapacity.getSchedulingResult() == null) {
                // 余量尚未关联排产结果，暂不处理
                return;
            }
            // 判断订单剩余的未排数量是否有余量可以使用
            BigDecimal surplusQty = surplusCapacity.getSurplusQty();
            BigDecimal schedulingQty;
            // Example: surplus 30 against an order of 100 uses all 30, leaves 70 and drops the
            // surplus. Against an order of 20 it uses 20, leaves nothing and keeps 10 as surplus.
            if (orderQty.compareTo(surplusQty) >= 0) {
                // 余量可完全使用
                schedulingQty = surplusQty;
                orderQty = orderQty.subtract(surplusQty);
                // 删除该物料的余量产能
                lineCapacity.removeSurplusCapacity(materialId);
            } else {
                // 使用部分余量就可完成订单排产
                schedulingQty = orderQty;
                orderQty = BigDecimal.ZERO;
                // 更新剩余余量
                surplusCapacity.setSurplusQty(surplusQty.subtract(schedulingQty));
            }
            SchedulingResult schedulingResult = this.createSurplusResult(unScheduledOrder, surplusCapacity, schedulingQty,
                    materialId);
            // 添加排产结果至排产结果列表
            this.addSchedulingResult(schedulingResult, unScheduledOrder);
            // The message is keyed by the new list size, which is the 1-based position of the
            // surplus result just added.
            addExceptionMessage(orderCapacity.getUnScheduledOrder(), schedulingResults.size(), SchedulingExceptions.useBatchSurplus(
                    surplusCapacity.getSchedulingResult().getOrder().getSourceBillNo()));
        }
        // 使用余量后仍有未排数量时，按批量计算新的余量
        if (orderQty.compareTo(BigDecimal.ZERO) > 0) {
            // 生产批量
            BigDecimal batchSize = productionUnit.getBeat();
            // 批次数
            BigDecimal batchCount = orderQty.divide(batchSize, 0, RoundingMode.UP);
            // 实际生产数量
            BigDecimal realUnScheduledQty = batchCount.multiply(batchSize);
            // 余量
            BigDecimal surplusQty = realUnScheduledQty.subtract(orderQty);
            // Example: 70 with a beat of 25 needs 3 batches, which is 75. The surplus of 5 is
            // stored for the line, and the order is planned as 75 so the trimming step in schedule
            // can later take the 5 off the last result.
            if (surplusQty.compareTo(BigDecimal.ZERO) > 0) {
                // 有余量
                orderCapacity.setHasSurplus(true);
                orderQty = realUnScheduledQty;
                // 存储余量产能
                lineCapacity.setSurplusCapacity(materialId, surplusQty);
            }
        }
        // Marking the order as initialised stops this method from running again for the same order
        // capacity.
        orderCapacity.setInit(true);
        orderCapacity.setRemainingQty(orderQty);
    }

    private void addSchedulingResult(SchedulingResult schedulingResult, OrderCapacity orderCapacity) {
        addSchedulingResult(schedulingResult, orderCapacity.getUnScheduledOrder());
    }

    /**
     * Every result, including surplus results, passes through here.
     */
    private void addSchedulingResult(SchedulingResult schedulingResult, UnScheduledOrder unScheduledOrder) {
        this.schedulingResults.add(schedulingResult);
        if (!getSchedulingConfig().getAllowLater()) {
            // 检查是否延期
            Date demandDate = schedulingResult.getOrder().getDemandDate();
            Date schedulingDate = schedulingResult.getScheduleDate();
            // When lateness is not allowed, a result dated after the order's demand date adds a
            // delay message keyed by that result's 1-based position. Orders without a demand date
            // are never flagged.
            if (demandDate != null && schedulingDate.after(demandDate)) {
                addExceptionMessage(unScheduledOrder, schedulingResults.size(), SchedulingExceptions.completionDelay());
            }
        }
    }

    /**
     * The surplus result reuses the related result's line, shift, date and times, so it shares the
     * slot in which the surplus batch was actually produced.
     */
    private SchedulingResult createSurplusResult(UnScheduledOrder unScheduledOrder, SurplusCapacity surplusCapacity, BigDecimal schedulingQty, Long materialId) {
        SchedulingResult relativeReulst = surplusCapacity.getSchedulingResult();
        final SchedulingResult schedulingResult = new SchedulingResult();
        schedulingResult.setScheduleQty(schedulingQty);
        schedulingResult.setProductionUnitId(materialId);
        schedulingResult.setOrder(unScheduledOrder.getOrder());
        schedulingResult.setLineId(relativeReulst.getLineId());
        schedulingResult.setShiftId(relativeReulst.getShiftId());
        schedulingResult.setCreatorgid(relativeReulst.getCreatorgid());
        schedulingResult.setShiftTimeId(relativeReulst.getShiftTimeId());
        schedulingResult.setScheduleDate(relativeReulst.getScheduleDate());
        // 余量排产结果紧接在关联排产结果之后
        schedulingResult.setScheduleSeq(relativeReulst.getScheduleSeq() + 1);
        schedulingResult.setProductionUnit(relativeReulst.getProductionUnit());
        schedulingResult.setScheduleEndTime(relativeReulst.getScheduleEndTime());
        schedulingResult.setProductionLineId(relativeReulst.getProductionLineId());
        schedulingResult.setScheduleStartTime(relativeReulst.getScheduleStartTime());
        return schedulingResult;
    }

    /**
     * 从多个可用生产单元中选择最优的一个
     *
     * @param productionLineId 产线ID
     * @param units            该产线的生产单元列表（已按优先级、审核时间排序）
     * @return 最优的生产单元
     */
    private ProductionUnit selectOptimalUnit(Long productionLineId, List<ProductionUnit> units) {
        // The line capacity is fetched even when there is a single unit, but only the multi-unit
        // branch uses it.
        final ProductionUnit firstProductionUnit = units.get(0);
        LineCapacity lineCapacity = schedulingManager.getOrCreateLineCapacity(productionLineId);
        if (units.size() == 1) {
            return firstProductionUnit;
        }
        BigDecimal maxSchedulableQty = BigDecimal.ZERO;
        BigDecimal minSecondsPerUnit = BigDecimal.ZERO;
        ProductionUnit optimalUnit = firstProductionUnit;
        // Picks the unit estimated to place the most quantity, and on a tie the one with fewer
        // seconds per unit. Example: units A and B both fit 100, at 36 s and 30 s, so B wins. When
        // every estimate is zero the fastest unit is chosen.
        for (ProductionUnit productionUnit : units) {
            // 生产单元产能及扣除资源占用后的有效产能
            final UnitCapacity unitCapacity = schedulingManager.getOrCreateUnitCapacity(productionUnit, lineCapacity.getCapacityUtilizationRate());
            // Effective capacity differs between units only through their auxiliary-resource
            // occupations, because all units share the same line shifts.
            BigDecimal effectiveCapacity = calculateEffectiveCapacity(lineCapacity, productionUnit);
            // 每件用的秒数
            BigDecimal secondsPerUnit = unitCapacity.getSecondsPerUnit();
            // 估算可排产数量
            BigDecimal schedulableQty = SchedulingUtils.calculateQty(effectiveCapacity, secondsPerUnit);
            int comparation = schedulableQty.compareTo(maxSchedulableQty);
            if (comparation > 0) {
                optimalUnit = productionUnit;
                maxSchedulableQty = schedulableQty;
                minSecondsPerUnit = secondsPerUnit;
            } else if (comparation == 0 && (minSecondsPerUnit.compareTo(BigDecimal.ZERO) == 0 || secondsPerUnit.compareTo(minSecondsPerUnit) < 0)) {
                optimalUnit = productionUnit;
                minSecondsPerUnit = secondsPerUnit;
            }
        }
        return optimalUnit;
    }

    /**
     * 计算考虑资源占用后的有效产能
     *
     * @param lineCapacity   产线产能
     * @param productionUnit 生产单元
     * @return 有效产能
     */
    private BigDecimal calculateEffectiveCapacity(LineCapacity lineCapacity, ProductionUnit productionUnit) {
        // 获取产线所有可用产能
        BigDecimal effectiveCapacity = BigDecimal.ZERO;
        final List<TimeWindow> shiftTimeWindows = new ArrayList<>(10);
        // Sums the remaining seconds of every available shift on every date and collects their
        // time spans, so overlap with resource occupations can be measured against the same spans.
        for (List<ShiftCapacity> shiftCapacities : lineCapacity.getShiftCapacityMap().values()) {
            for (ShiftCapacity shiftCapacity : shiftCapacities) {
                if (shiftCapacity.isAvailable()) {
                    effectiveCapacity = effectiveCapacity.add(shiftCapacity.getRemainingCapacity());
                    shiftTimeWindows.add(new TimeWindow(shiftCapacity.getStartTime(), shiftCapacity.getEndTime()));
                }
            }
        }
        List<TimeWindow> occupiedTimeWindows = getResourceTimeWindows(productionUnit);
        if (occupiedTimeWindows.isEmpty()) {
            return effectiveCapacity;
        }
        // Subtracts the time the unit's resources are busy during those shifts. Negative results
        // are floored at zero.
        BigDecimal occupiedCapacity = TimeWindowUtils.calculateOverlapTime(shiftTimeWindows, occupiedTimeWindows);
        // 减去占用产能
        effectiveCapacity = effectiveCapacity.subtract(occupiedCapacity);
        return effectiveCapacity.compareTo(BigDecimal.ZERO) > 0 ? effectiveCapacity : BigDecimal.ZERO;
    }

    /**
     * 获取生产单元辅助资源的已占用时间段（合并后）
     *
     * @param productionUnit 生产单元
     * @return 占用时间段
     */
    private List<TimeWindow> getResourceTimeWindows(ProductionUnit productionUnit) {
        // Unions the occupied windows of all the unit's auxiliary resources. Resources with no
        // window list are skipped, and merging removes overlaps, so each busy second counts once.
        List<TimeWindow> allOccupiedTimeWindows = new ArrayList<>(10);
        for (Resource resource : productionUnit.getAuxResource()) {
            ResourceCapacity resourceCapacity = schedulingManager.getOrCreateResourceCapacity(resource);
            List<TimeWindow> occupiedTimeWindows = resourceCapacity.getOccupiedTimeWindows();
            if (occupiedTimeWindows == null) {
                continue;
            }
            allOccupiedTimeWindows.addAll(occupiedTimeWindows);
        }
        return TimeWindowUtils.merge(allOccupiedTimeWindows);
    }

    /**
     * 是否需要处理批量余量：启用批量生产且产线为按批次产能
     */
    private boolean shouldHandleSurplusCapacity(LineCapacity lineCapacity) {
        // Surplus handling needs both batch production in the config and a line whose capacity
        // type is per batch.
        return getSchedulingConfig().getUseBatchPro()
                && CapacityTypeEnum.BATCH.getValue().equals(lineCapacity.getProductionLine().getCapacityType());
    }

    /**
     * 分组和排序生产单元
     *
     * @param productionLines 产线列表
     * @return 生产单元列表
     */
    private Map<Long, List<ProductionUnit>> groupAndSortUnits(List<ProductionLine> productionLines) {

        // Only units whose effective period overlaps the configured scheduling period are grouped.
        // Units of all lines share one list per pronumid, which schedule looks up by the order's
        // material id.
        final Date scheduleStart = getSchedulingConfig().getStartDate();
        final Date scheduleEnd = getSchedulingConfig().getEndDate();
        // 基础分组：按生产单元(方案)分组
        Map<Long, List<ProductionUnit>> orderUnitMap = new HashMap<>(16);
        for (ProductionLine productionLine : productionLines) {
            final Set<ProductionUnit> productionUnitList = productionLine.getProdUnit();
            for (ProductionUnit productionUnit : productionUnitList) {
                if (!isEffectivePeriodOverlap(productionUnit, scheduleStart, scheduleEnd)) {
                    // 生效期与排程期无重叠，不参与排产
                    continue;
                }
                List<ProductionUnit> productionUnits = orderUnitMap.computeIfAbsent(productionUnit.getPronumid(), k -> new ArrayList<>(10));
                productionUnits.add(productionUnit);
            }
        }
        // 多级排序
        for (Map.Entry<Long, List<ProductionUnit>> entry : orderUnitMap.entrySet()) {
            // Example: two units of priority 1 on lines audited at different times put the newer
            // line first, and a line without an audit time, or one the manager cannot find, sorts
            // last.
            List<ProductionUnit> productionUnits = entry.getValue();
            // 多级排序逻辑: 优先级(数字小的优先) -> 产线审核时间(倒序，空值在后)
            productionUnits.sort(Comparator
                    // 第1级排序条件：优先级升序
                    .comparingInt(ProductionUnit::getProlineprio)
                    // 第2级：产线审核时间倒序
                    .thenComparing(Comparator.nullsLast(Comparator.comparing(productionUnit1 -> {
                        Long productionLineId = productionUnit1.getProductionLineId();
                        ProductionLine productionLine = schedulingManager.getProductionLine(productionLineId);
                        return productionLine == null ? null : productionLine.getAuditTime();
                    }, Comparator.nullsLast(Comparator.reverseOrder())))));
        }
        return orderUnitMap;
    }

    /**
     * 判断生产单元的生效期是否与排程期有重叠
     *
     * @param unit          生产单元
     * @param scheduleStart 排程期开始日期
     * @param scheduleEnd   排程期结束日期
     * @return 是否有重叠
     */
    private boolean isEffectivePeriodOverlap(ProductionUnit unit, Date scheduleStart, Date scheduleEnd) {
        // Closed-interval overlap where a null bound means unbounded. Example: effect 1–10 against
        // schedule 10–20 overlaps, because the touching day 10 counts. A unit with no dates
        // overlaps everything.
        Date effectStart = unit.getEffectPeriodStartDate();
        Date effectEnd = unit.getEffectPeriodEndDate();
        if (effectStart == null && effectEnd == null) {
            return true;
        }
        if (effectStart != null && effectEnd == null) {
            // Only a start date: the unit overlaps unless the schedule ends before the unit
            // starts.
            return scheduleEnd == null || !scheduleEnd.before(effectStart);
        }
        if (effectStart == null) {
            // Only an end date: the unit overlaps unless the schedule starts after the unit ends.
            return scheduleStart == null || !scheduleStart.after(effectEnd);
        }
        boolean startOk = scheduleEnd == null || !effectStart.after(scheduleEnd);
        boolean endOk = scheduleStart == null || !effectEnd.before(scheduleStart);
        return startOk && endOk;
    }

    /**
     * 根据排产日期选择对应的生产单元
     * 若订单指定的生产单元在该日期有效，直接使用；
     * 否则从候选单元中按生效期匹配找到对应的生产单元
     * 无日期设置的生产单元在所有日期均可使用；若同时有无日期和有日期的，优先选有日期的
     *
     * @return 匹配的生产单元，无匹配返回null
     */
    private ProductionUnit selectUnitForDate(UnScheduledOrder unScheduledOrder, Date schedulingDate) {
        // Called with one date as both bounds, so the checks here test whether that date lies
        // inside a unit's period.
        ProductionUnit defaultUnit = unScheduledOrder.getProductionUnit();
        if (isEffectivePeriodOverlap(defaultUnit, schedulingDate, schedulingDate)) {
            return defaultUnit;
        }
        List<ProductionUnit> candidates = unScheduledOrder.getCandidateUnits();
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        ProductionUnit fallback = null;
        // A dated unit covering the date wins at once. A dateless unit is kept as a fallback, and
        // if several exist the last one seen is used. The default unit is skipped because it
        // already failed.
        for (ProductionUnit unit : candidates) {
            if (unit == defaultUnit) {
                continue;
            }
            Date effectStart = unit.getEffectPeriodStartDate();
            Date effectEnd = unit.getEffectPeriodEndDate();
            if (effectStart == null && effectEnd == null) {
                fallback = unit;
                continue;
            }
            if (isEffectivePeriodOverlap(unit, schedulingDate, schedulingDate)) {
                return unit;
            }
        }
        return fallback;
    }

    /**
     * 计算工单剩余产能
     *
     * @param orderQty       工单未排数量
     * @param lineCapacity   产线产能
     * @param unitCapacity   生产单元产能
     * @param schedulingDate 排产日期
     * @return 工单剩余产能（秒）
     */
    private BigDecimal calculateOrderCapacity(BigDecimal orderQty,
            LineCapacity lineCapacity, UnitCapacity unitCapacity, Date schedulingDate) {
        // 生产线
        ProductionLine productionLine = lineCapacity.getProductionLine();
        // 产能类型
        CapacityTypeEnum capacityType = CapacityTypeEnum.get(productionLine.getCapacityType());
        // 生产单元
        ProductionUnit productionUnit = unitCapacity.getProductionUnit();
        // 估算本单需求量占用的产能。
        BigDecimal orderCapacity;
        // Per-unit lines charge the unit capacity's seconds per piece (batch time over beat).
        // Per-batch lines round up to whole batches: 95 units with a beat of 10 is 10 batches, and
        // at 600 s each that is 6000 s.
        if (capacityType == CapacityTypeEnum.UNIT) {
            // 按件：数量 * 每件产能(秒)
            orderCapacity = orderQty.multiply(unitCapacity.getSecondsPerUnit());
        } else if (capacityType == CapacityTypeEnum.BATCH) {
            // 按批次：批次数(向上取整)
            orderCapacity = orderQty.divide(productionUnit.getBeat(), 0, RoundingMode.UP)
                    // 需要产能时间(秒) = 批次数 * 每批次产能
                    .multiply(unitCapacity.getBatchCapacity());
        } else {
            // Other capacity types use the line's seconds per unit for this date and write them
            // into the shared unit capacity, so later quantity and end-time calculations for this
            // unit use the same value.
            if (schedulingDate == null) {
                // 无排产日期时按批量产能计算
                orderCapacity = orderQty.multiply(unitCapacity.getBatchCapacity());
            } else {
                // 当日每件秒数
                final BigDecimal secondsPerUnit = lineCapacity.getDailySecondsPerUnit(schedulingDate, productionUnit);
                // 按当日每件秒数更新生产单元产能
                unitCapacity.setBatchCapacity(secondsPerUnit);
                unitCapacity.setSecondsPerUnit(secondsPerUnit);
                orderCapacity = orderQty.multiply(secondsPerUnit);
            }
        }
        return orderCapacity;
    }

    /**
     * 获取生产准备时间
     *
     * @param unitCapacity   生产单元产能
     * @param fromResourceId 当前在制的订单ID
     * @param toResourceId   待排的订单ID
     * @return 生产准备时间
     */
    private BigDecimal getPreparationTime(UnitCapacity unitCapacity, Long fromResourceId, Long toResourceId) {
        // Preparation is charged only when the line switches from another order. Continuing the
        // same order costs nothing, even across shifts.
        return Objects.equals(fromResourceId, toResourceId) ? BigDecimal.ZERO : unitCapacity.getPreparationTime();
    }

    /**
     * 获取转产时间
     *
     * @param lineCapacity   产线产能(用于获取产线ID)
     * @param fromResourceId 当前资源(本次排产资源)
     * @param toResourceId   目标资源(下次排产资源)
     * @return 转产时间
     */
    private BigDecimal getChangeoverTime(LineCapacity lineCapacity, Long fromResourceId, Long toResourceId) {
        // An id of 0, for example a line with no previous material, means there is nothing to
        // change over from or to.
        if (fromResourceId == 0 || toResourceId == 0) {
            return BigDecimal.ZERO;
        }
        long productionLineId = lineCapacity.getProductionLine().getId();
        return ruleManager.getChangeoverTime(productionLineId, fromResourceId, toResourceId);
    }

    /**
     * 计算资源切换时间
     *
     * @param lineCapacity 产线产能
     * @param fromResources      当前在线资源
     * @param toResources          下个工单占用资源
     * @return 总切换时间
     */
    private BigDecimal getResourceSwitchTime(LineCapacity lineCapacity, List<Resource> fromResources, List<Resource> toResources) {
        // Only the first resource of each list determines the switch time. A target with no
        // resources never costs switching time.
        if (toResources.isEmpty()) {
            return BigDecimal.ZERO;
        }
        long productionLineId = lineCapacity.getProductionLine().getId();
        long fromResourceId = (fromResources == null || fromResources.isEmpty()) ? 0 : fromResources.get(0).getId().longValue();
        long toResourceId = toResources.get(0).getId().longValue();
        BigDecimal resourceSwitchTime = ruleManager.getResourceSwitchTime(productionLineId, fromResourceId, toResourceId);
        // 如果在线资源不为空, 但是切换时间为0, 则再取一次首次切换时间
        if (fromResourceId != 0 && resourceSwitchTime.compareTo(BigDecimal.ZERO) == 0) {
            resourceSwitchTime = ruleManager.getResourceSwitchTime(productionLineId, 0, toResourceId);
        }
        return resourceSwitchTime;
    }

    /**
     * Shared signature for doScheduleByShift and doScheduleByBatch, so the per-date step in
     * schedule can run either one without knowing the granularity.
     */
    @FunctionalInterface
    private interface ScheduleFunction {

        void apply(Date schedulingDate, OrderCapacity orderCapacity, LineCapacity lineCapacity,
                UnitCapacity unitCapacity, List<CompositeShiftCapacity> compositeShiftCapacities);
    }

    /**
     * Tells callers how to react to a failed constraint: skip only the current shift, or give up
     * the remaining shifts of the list.
     */
    private enum Action {
        CONTINUE,
        BREAK;
    }

    /**
     * Result of a rule check. The action is read by callers only when the check failed.
     */
    private static class ConstraintResult {

        /**
         * Stays null when built with the one-argument constructor. That constructor is used only
         * for satisfied results, whose action no caller reads.
         */
        private Action action;
        private final boolean satisfied;

        public ConstraintResult(boolean satisfied) {
            this.satisfied = satisfied;
        }

        public ConstraintResult(Action action, boolean satisfied) {
            this.action = action;
            this.satisfied = satisfied;
        }

        public Action getAction() {
            return action;
        }

        public boolean isNotSatisfied() {
            return !satisfied;
        }
    }
}
