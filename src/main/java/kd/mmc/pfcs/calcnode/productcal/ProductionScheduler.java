/*
 * Schedules one production line's unscheduled orders into the shifts of its working calendar over
 * the plan horizon and returns ScheduleResult rows, both real allocations and exception messages.
 * initEnv must run first, since it loads the static calendar list and plan scheme that every later
 * step reads. schedule then fills each order's batch, tact and preparation data, reads locked
 * plans, sorts the orders and, by the scheme's granularity, hands them to the shift-based,
 * date-based or period-based allocator. All three cut shifts into free TimeSegments around locked
 * plans and keep, in shiftLastEndTimeMap, where the last allocation ended so the next one starts
 * after it. Batch-surplus reuse (materialRemainMap, catchScheduleResult), the changeover counters
 * and the static isChangeMaterial flag are shared across these calls, so the order of the calls
 * matters.
 */
package kd.mmc.pfcs.calcnode.productcal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.calcnode.model.MpsChangeLineModel;
import kd.mmc.pfcs.calcnode.model.MpsMutualModel;
import kd.mmc.pfcs.calcnode.model.MpsProLineRuleModel;
import kd.mmc.pfcs.calcnode.model.MpsProductionLineModel;
import kd.mmc.pfcs.calcnode.model.MpsProductionScheduModel;
import kd.mmc.pfcs.calcnode.model.MpsShiftModel;
import kd.mmc.pfcs.calcnode.model.MpsUnscheduModel;
import kd.mmc.pfcs.calcnode.model.MpsWorkingCalendarModel;
import kd.mmc.pfcs.calcnode.newcalc.MpsPlanSchemeModel;
import kd.mmc.pfcs.calcnode.productcal.model.LockedProductionPlan;
import kd.mmc.pfcs.calcnode.productcal.model.Order;
import kd.mmc.pfcs.calcnode.productcal.model.ScheduleResult;
import kd.mmc.pfcs.calcnode.productcal.model.ShiftSegmentKey;
import kd.mmc.pfcs.calcnode.productcal.model.TimeSegment;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

import org.apache.commons.lang.SerializationUtils;

/**
 * Instances carry state across schedule calls (materialRemainMap, lockedPlans,
 * catchScheduleResult), while the calendar list, plan scheme, unit map and isChangeMaterial are
 * static and so shared by every instance.
 */
public class ProductionScheduler {

    private static final Log log = LogFactory.getLog(ProductionScheduler.class);

    /**
     * Execution environment bound by initEnv; getCalendarModel pulls the rule model, plan scheme
     * and unscheduled-order model from it.
     */
    private ExecutionEnv env;

    /**
     * Plan scheme set by getCalendarModel and read by nearly every method (horizon days, lock
     * days, granularity, overtime, bulk and changeover flags); it stays null until some instance
     * has run initEnv.
     */
    static MpsPlanSchemeModel planSchemeModel = null;

    /**
     * All line calendars, replaced as a whole by getCalendarModel; getDailyCalendarModel and
     * getDailyCalendarModelForLine scan it in order and return the first entry whose line id and
     * day match.
     */
    static List<MpsWorkingCalendarModel> mpsWorkingCalendarModel = new ArrayList<>(16);
    /**
     * Keys of the time maps built by the calculateProductionTime methods: scheduled start,
     * reported end including production cycle, and batch end, the last of which seeds the start of
     * the next allocation.
     */
    static String scheduleBegin = "startTime";
    static String scheduleEnd = "endTime";
    static String scheduleBatchEnd = "batchEndTime";

    /**
     * Demand priority rule of the line being scheduled, copied in schedule and handed to
     * PriorityCalculationHelper.sortByDataSet to rank the orders.
     */
    Long demandpriority;

    /**
     * Set true when the order being placed switches material on a line that has a changeover
     * limit, false otherwise; the production-time calculators then delay the start by the
     * changeover loss. Being static, it holds whatever the last placement set, for every instance.
     */
    static Boolean isChangeMaterial;

    /**
     * Source of the material-to-group maps that getChangeTime uses to match group-level changeover
     * rules.
     */
    private MpsUnscheduModel mpsUnscheduModel;

    /**
     * Source order entry ids of the orders being sorted; sortOrders sets it just before
     * getSelectDataSet uses it as the query filter.
     */
    private List<Long> unscheduData;

    /**
     * Comma-separated header and entry fields of pfcs_unscheduledorders, rebuilt on each schedule
     * call before sortOrders queries with it.
     */
    private String allSelectField;

    /**
     * Per material, quantity left over from rounding an order up to whole batches;
     * createBatchScheduleResult lets a later order of the same material take it and then lowers
     * the entry by the amount taken. schedule does not clear it, so it carries over between calls
     * on one instance.
     */
    private Map<Long, BigDecimal> materialRemainMap = new HashMap<>(16);

    /**
     * Base unit objects by id, filled by buildOrderBatchInfo and read by getBaseQty when a
     * result's base quantity is converted; static, so entries accumulate for all instances.
     */
    private static Map<Long, DynamicObject> unitMap = new HashMap<>(16);

    /**
     * Changeovers made per shift id when the line counts them by shift (changeLineType "A");
     * cleared at the start of schedule and, for that type, at the start of each day.
     */
    private Map<Long, Integer> shiftChangeoverCount = new HashMap<>(16);
    /**
     * Locked plans with their effective end times, appended by setLockedProductionPlans and
     * filtered per line and day by getLockedPlansForLineAndDate.
     */
    private List<LockedProductionPlan> lockedPlans = new ArrayList<>(16);
    /**
     * Maps a ShiftSegmentKey, a shift id paired with a millisecond timestamp, to the time the next
     * allocation in that slot may start; seeded with segment starts, advanced after each
     * allocation, and cleared per day outside the period path.
     */
    private Map<ShiftSegmentKey, Date> shiftLastEndTimeMap = new HashMap<>(16);
    /**
     * Deep copies of results whose quantity is not a whole number of batches and whose material
     * has a surplus entry; createBatchScheduleResult consumes and removes them.
     */
    List<ScheduleResult> catchScheduleResult = new ArrayList<>(16);

    /**
     * Must run before schedule: it binds env and loads the calendars, plan scheme and
     * unscheduled-order model into the fields.
     */
    public void initEnv(ExecutionEnv executionEnv) {
        env = executionEnv;
        getCalendarModel();
    }

    /**
     * Schedules the orders of one line and returns every result and exception row. The horizon
     * starts planLockDys days after the scheme's begin date and lasts planDys minus planLockDys
     * days; each day is handled on its own except for granularity "C", which treats the whole
     * horizon as one period. Orders are mutated as they are placed, and any order whose remaining
     * quantity is still above zero at the end gets a capacity-shortfall row dated at the scheme's
     * end date.
     */
    public List<ScheduleResult> schedule(MpsProductionLineModel line, List<Order> orders) {
        demandpriority = line.getDemandpriority();
        isChangeMaterial = Boolean.FALSE;

        // Built before the empty check because sortOrders queries with it; an empty order list
        // then returns an empty list with no exception row.
        allSelectField = getAllSelectField();
        if (orders.size() == 0) {
            return new ArrayList<>(1);
        }
        // Must precede sorting and allocation: it fills the batch size, tact time, cycle, daily
        // production and preparation time that every allocator reads.
        buildOrderBatchInfo(line, orders);
        // Reloads locked plans from the database and appends them to lockedPlans for this run.
        setLockedProductionPlans();
        List<ScheduleResult> results = new ArrayList<>();
        shiftLastEndTimeMap.clear();
        shiftChangeoverCount.clear();
        int totalDays = planSchemeModel.getPlanDys();
        int planLockDys = planSchemeModel.getPlanLockDys();
        String granularity = planSchemeModel.getGranularity();
        // Example: planDys 30 and planLockDys 5 leave 25 days starting 5 days after the begin
        // date; 5 and 5 leave 0, so a single exception row is returned and nothing is placed.
        totalDays = totalDays - planLockDys;
        if (totalDays <= 0) {
            results.add(createException(ResManager.loadKDString("排产开始天数减去锁定天数后排产天数小于0不进行排产。", "ProductionScheduler_5", "mmc-pfcs-mservice-calcnode", new Object[]{})));
            return results;
        }
        // 按顺序号和优先级排序待排产订单
        List<Order> sortedOrders = sortOrders(orders);
        Date currentDate = planSchemeModel.getScheduBeginDate();
        // The first schedulable day skips the locked days.
        currentDate = getNextDay(currentDate, planLockDys);
        Date[] scheduleDates = generateScheduleDates(currentDate, totalDays);
        // Granularity "C" places orders over the whole horizon in one pass; any other value loops
        // day by day below, where only "A" and "B" place anything.
        if ("C".equals(granularity)) {
            processPeriodBasedSchedulingNew(line, sortedOrders, scheduleDates, results);
        } else {
            for (Date scheduleDate : scheduleDates) {
                // Passed by value, so increments made inside the day's allocator stay local to
                // that call and every day starts from zero.
                int currentChangeovers = 0;
                // Last-end times carry only within one day on these paths.
                shiftLastEndTimeMap.clear();
                String changeLineType = line.getChangeLineType();
                // Shift-level changeover counts reset daily only when changeovers are counted per
                // shift ("A").
                if ("A".equals(changeLineType)) {
                    shiftChangeoverCount.clear();
                }

                // A missing calendar or a non-working day gives an exception row and the day is
                // skipped.
                MpsWorkingCalendarModel dailyCalendarModel = getDailyCalendarModel(line, scheduleDate);
                if (null == dailyCalendarModel) {
                    results.add(createException(ResManager.loadKDString("该天“%1$s”的生产线“%2$s”无生产日历，请检查。", "ProductionScheduler_9", "mmc-mrp-mservice", new Object[]{scheduleDate, line.getProductionlineid()})));
                    continue;
                }

                Boolean workDay = dailyCalendarModel.getWorkDay();
                if (!workDay) {
                    results.add(createException(ResManager.loadKDString("该天“%1$s”的生产日历非工作日。", "ProductionScheduler_10", "mmc-mrp-mservice", new Object[]{scheduleDate})));
                    continue;
                }
                // Material left on the line according to the calendar's initMat; 0 means none,
                // which the allocators treat as no changeover.
                long currentMaterial = dailyCalendarModel.getInitMat();
                List<MpsShiftModel> dailyShifts = dailyCalendarModel.getShiftModels();
                // A copy, so allocators can drop exhausted shifts without touching the calendar's
                // list; the shift objects themselves are shared, so capacity reductions stay on
                // the calendar.
                List<MpsShiftModel> remainingShifts = new ArrayList<>(dailyShifts);
                if (remainingShifts.isEmpty()) {
                    continue;
                }
                // Locked plans overlapping this day lower each shift's remaining capacity before
                // any order is placed.
                List<LockedProductionPlan> dailyLockedPlans = getLockedPlansForLineAndDate(line.getProductionlineid(), scheduleDate);
                if (!dailyLockedPlans.isEmpty()) {
                    initShiftsWithLockedPlans(remainingShifts, dailyLockedPlans, scheduleDate);
                }
                // Only orders with quantity left and a demand date on or before this day, with
                // same-day orders possibly moved to the front.
                List<Order> finalOrdersForToday = processOrdersWithDemandDate(sortedOrders, scheduleDate);
                if (finalOrdersForToday.isEmpty()) {
                    continue;
                }

                // "A" places order by order into shifts with per-shift changeover and exclusion
                // checks; "B" places batch-sized chunks against the day's pooled capacity.
                if ("A".equals(granularity)) {
                    processShiftBasedScheduling(finalOrdersForToday, remainingShifts, line, scheduleDate,
                            dailyCalendarModel, dailyLockedPlans, currentMaterial, currentChangeovers, changeLineType,
                            sortedOrders, results);
                } else if ("B".equals(granularity)) {
                    processDateBasedScheduling(finalOrdersForToday, remainingShifts, line, scheduleDate,
                            dailyCalendarModel, dailyLockedPlans, currentMaterial, currentChangeovers, changeLineType,
                            sortedOrders, results);
                }
            }
        }
        // 仍有剩余待排数量的订单记为产能不足
        for (Order order : sortedOrders) {
            // Any positive remainder means the horizon ran out of capacity for this order.
            if (order.getRemainingQty().compareTo(BigDecimal.ZERO) > 0) {
                Date lastDate = planSchemeModel.getScheduEndDate();
                results.add(createExceptionResult(
                        order,
                        ResManager.loadKDString("产能不足,剩余待排产数量“%1$s”。", "ProductionScheduler_0", "mmc-mrp-mservice", new Object[]{order.getRemainingQty()}),
                        lastDate,
                        line.getProductionlineid()));
            }
        }
        if (sortedOrders.size() == 0) {
            results.add(createException(ResManager.loadKDString("该生产线无待排订单“%1$s”。", "ProductionScheduler_8", "mmc-mrp-mservice", new Object[]{line.getProductionlineid()})));
        }
        return results;
    }


    /**
     * Loads locked plans starting on or after the scheme begin date and, from the matching line
     * rules, works out how long each one really occupies its line. The stored end time is kept
     * only when it is earlier than start plus the computed duration. Plans whose material has no
     * rule are dropped, and results are appended to lockedPlans without clearing earlier entries.
     */
    public void setLockedProductionPlans() {
        Set<Long> schedulelineSet = new HashSet<>(16);
        QFilter qLock = new QFilter("lock", "=", "1");
        Date currentDate = planSchemeModel.getScheduBeginDate();
        QFilter qDate = new QFilter("starttime", ">=", currentDate);

        // The first loop below iterates a copy, so this data set is still available to the second
        // loop that builds the plans.
        DataSet lockPlanDs = QueryServiceHelper.queryDataSet("pfcs_schedulplan_s_locked_Algo",
                "pfcs_schedulplan_s",
                "id,materiel,scheduleline,shitfclass,starttime,endtime,scheduleqty",
                new QFilter[]{qDate, qLock},
                null);
        DataSet lockPlanDsCopy = lockPlanDs.copy();
        //  获取排产计划的生产线集合
        for (Row row : lockPlanDsCopy) {
            Long scheduleline = row.getLong("scheduleline");
            schedulelineSet.add(scheduleline);
        }
        lockPlanDsCopy.close();
        Map<Long, String> lineCapacityTypeMap = new HashMap<>(16);
        Map<Long, BigDecimal> dailyProductionMap = new HashMap<>(16);
        //  获取生产线-排产计划对应的生产线
        QFilter qLine = new QFilter("prolinenum", "in", schedulelineSet);
        // Only rules for lines that have locked plans, with status "C" and enabled, are read.
        QFilter qStatus = new QFilter("status", "=", "C");
        QFilter qEnable = new QFilter("enable", "=", "1"); // 启用状态
        // 获取生产节拍等信息
        Map<Long, DynamicObject> ruleMap = new HashMap<>(16);
        // Each row is one rule entry flattened with aliases; capacitytype and prolinenum come from
        // the rule header.
        DynamicObjectCollection mpsProlineruledef = QueryServiceHelper.query("pfcs_prolineruledef",
                "capacitytype,prolinenum,m_entryentity.pronum pronum,m_entryentity.beat beat,m_entryentity.beattime beattime,m_entryentity.timeunit timeunit,m_entryentity.propreparhours propreparhours,m_entryentity.workhourunit workhourunit,m_entryentity.dayoutput dailyproduction",
                new QFilter[]{qLine, qStatus, qEnable});
        // ruleMap is keyed by material alone, so when several rows name the same material the last
        // one read wins; the per-line maps likewise keep the last row per line.
        for (DynamicObject rule : mpsProlineruledef) {
            Long materialId = rule.getLong("pronum");
            long lineId = rule.getLong("prolinenum");
            String capacityType = rule.getString("capacitytype");
            BigDecimal dailyProduction = rule.getBigDecimal("dailyproduction");
            if ("C".equals(capacityType)) {
                dailyProductionMap.put(lineId, dailyProduction);
            }
            lineCapacityTypeMap.put(lineId, capacityType);
            ruleMap.put(materialId, rule);
        }

        // Second pass over the data set itself, building the LockedProductionPlan objects.
        for (Row row : lockPlanDs) {
            LockedProductionPlan lockedPlan = new LockedProductionPlan();
            Long id = row.getLong("id");
            Long materiel = row.getLong("materiel");
            Long scheduleline = row.getLong("scheduleline");
            Long shitfclass = row.getLong("shitfclass");
            Date starttime = row.getDate("starttime");
            Date scheduEndtime = row.getDate("endtime");
            BigDecimal scheduleqty = row.getBigDecimal("scheduleqty");
            DynamicObject order = ruleMap.get(materiel);
            if (order == null) {
                continue;
            }
            String capacityType = lineCapacityTypeMap.get(scheduleline);
            // Hours the plan occupies. For capacity type "C", daily production 800 over 16 shift
            // hours gives 50 per hour, so 200 units take 4 hours; zero daily output, no calendar
            // or no work time leaves 0 hours.
            BigDecimal useCaptiy = BigDecimal.ZERO;
            if ("C".equals(capacityType)) {
                BigDecimal dailyProduction = dailyProductionMap.get(scheduleline);
                if (null == dailyProduction) {
                    dailyProduction = BigDecimal.ZERO;
                }
                if (dailyProduction.compareTo(BigDecimal.ZERO) > 0) {
                    MpsWorkingCalendarModel dailyCalendarModel = getDailyCalendarModelForLine(scheduleline, starttime);
                    if (dailyCalendarModel != null) {
                        BigDecimal dailyTotalWorkTime = calculateDailyTotalWorkTime(dailyCalendarModel);
                        if (dailyTotalWorkTime.compareTo(BigDecimal.ZERO) > 0) {
                            // 每小时完成产量
                            BigDecimal hourlyCapacity = dailyProduction.divide(dailyTotalWorkTime, 10, RoundingMode.HALF_UP);
                            // 使用产能 = 排产数量/每小时完成产量
                            useCaptiy = scheduleqty.divide(hourlyCapacity, 10, RoundingMode.HALF_UP);
                        }
                    }
                }
            } else {
                // Beat-based duration rounds batches up: 25 units with a beat of 10 per 30 minutes
                // give 3 batches times 0.5 h, so 1.5 h.
                BigDecimal batchQty = order.getBigDecimal("beat");
                BigDecimal beattime = order.getBigDecimal("beattime");
                String timeunit = getTimeunitNumbers(order.getString("timeunit"));
                BigDecimal tactTime = Order.convertToHours(beattime, timeunit);
                BigDecimal batchs = scheduleqty.divide(batchQty, 0, RoundingMode.UP);
                useCaptiy = batchs.multiply(tactTime);
            }
            // Hours to milliseconds; longValue drops any fraction of a millisecond.
            BigDecimal millisecondsPerHour = new BigDecimal(3600 * 1000);
            BigDecimal millisecondsToAdd = useCaptiy.multiply(millisecondsPerHour);
            long newTimestamp = starttime.getTime() + millisecondsToAdd.longValue();
            Date endtime = new Date(newTimestamp);
            // The effective end is the earlier of start plus computed duration and the stored end,
            // so a stored end later than the computed one is cut back.
            Date minDate = endtime.before(scheduEndtime) ? endtime : scheduEndtime; // 返回较早的时间
            lockedPlan.setPlanId(id);
            lockedPlan.setMaterial(materiel);
            lockedPlan.setProductionLineId(scheduleline);
            lockedPlan.setShiftId(shitfclass);
            lockedPlan.setStartTime(starttime);
            lockedPlan.setEndTime(minDate);
            // Batch data stored with the plan: for "C" a batch is one unit lasting one hour
            // divided by the hourly rate (1/50 h, i.e. 72 s, at 50 per hour); otherwise the rule's
            // beat quantity and tact time in hours. This branch reads daily production from the
            // material's rule row, while the branch above reads the line's map.
            if ("C".equals(capacityType)) {
                lockedPlan.setBatchSize(BigDecimal.ONE);
                BigDecimal dailyProduction = order.getBigDecimal("dailyproduction");
                if (dailyProduction != null && dailyProduction.compareTo(BigDecimal.ZERO) > 0) {
                    // 获取日历模型
                    MpsWorkingCalendarModel dailyCalendarModel = getDailyCalendarModelForLine(scheduleline, starttime);
                    if (dailyCalendarModel != null) {
                        // 计算日总工作时长
                        BigDecimal dailyTotalWorkTime = calculateDailyTotalWorkTime(dailyCalendarModel);
                        if (dailyTotalWorkTime.compareTo(BigDecimal.ZERO) > 0) {
                            // 每小时完成产量
                            BigDecimal hourlyCapacity = dailyProduction.divide(dailyTotalWorkTime, 10, RoundingMode.HALF_UP);
                            // 批次时长（小时） = 批量1 / 每小时完成产量
                            BigDecimal batchDuration = BigDecimal.ONE.divide(hourlyCapacity, 10, RoundingMode.HALF_UP);
                            lockedPlan.setBatchDuration(batchDuration);
                        }
                    }
                }
            } else {
                BigDecimal batchQty = order.getBigDecimal("beat"); // 节拍数量
                BigDecimal beattime = order.getBigDecimal("beattime"); // 节拍时间
                String timeunit = getTimeunitNumbers(order.getString("timeunit")); // 节拍单位
                BigDecimal tactTime = Order.convertToHours(beattime, timeunit); // 转换为小时
                lockedPlan.setBatchSize(batchQty);
                lockedPlan.setBatchDuration(tactTime);
            }
            lockedPlans.add(lockedPlan);
        }
        lockPlanDs.close();
    }

    // 获取指定生产线在指定日期的日历，用于计算锁定计划
    private MpsWorkingCalendarModel getDailyCalendarModelForLine(Long productionLineId, Date date) {
        // Same lookup as getDailyCalendarModel but by line id, for locked plans whose line model
        // is not at hand.
        for (MpsWorkingCalendarModel calendarModel : mpsWorkingCalendarModel) {
            long proLineid = calendarModel.getProLineid();
            long calendarDate = calendarModel.getDate();
            if (proLineid == productionLineId && isSameDay(calendarDate, date)) {
                return calendarModel;
            }
        }
        return null;
    }


    /**
     * Plans on the given line that cover any part of the calendar day; a null or empty list yields
     * an immutable empty list.
     */
    private List<LockedProductionPlan> getLockedPlansForLineAndDate(Long productionLineId, Date scheduleDate) {
        if (lockedPlans == null || lockedPlans.isEmpty()) {
            return Collections.emptyList();
        }
        return lockedPlans.stream()
                .filter(plan -> plan.getProductionLineId().equals(productionLineId) &&
                        isDateOverlapping(plan.getStartTime(), plan.getEndTime(), scheduleDate))
                .collect(Collectors.toList());
    }

    /**
     * Strict comparisons in the default time zone: a plan ending exactly at 00:00 of the day does
     * not overlap it, nor does one starting exactly at 23:59:59.999.
     */
    private boolean isDateOverlapping(Date planStart, Date planEnd, Date scheduleDate) {
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(scheduleDate);
        calStart.set(Calendar.HOUR_OF_DAY, 0);
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.SECOND, 0);
        calStart.set(Calendar.MILLISECOND, 0);

        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(scheduleDate);
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        calEnd.set(Calendar.MILLISECOND, 999);

        return planStart.before(calEnd.getTime()) && planEnd.after(calStart.getTime());
    }

    /**
     * Shift begin and end are seconds after midnight of scheduleDate; an end below the begin means
     * the shift crosses midnight, so the end moves to the next day. Intervals that only touch do
     * not count as overlapping.
     */
    private boolean isShiftOverlap(MpsShiftModel shift, LockedProductionPlan lockedPlan, Date scheduleDate) {
        // 将班次时间转换为毫秒时间戳
        long shiftStartTime = getShiftTimeInMillis(scheduleDate, shift.getBeginTime());
        long shiftEndTime = getShiftTimeInMillis(scheduleDate, shift.getEndTime());

        // 如果班次跨天（结束时间小于开始时间），则调整结束时间到第二天
        if (shift.getEndTime() < shift.getBeginTime()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(shiftEndTime);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            shiftEndTime = cal.getTimeInMillis();
        }

        long lockedPlanStart = lockedPlan.getStartTime().getTime();
        long lockedPlanEnd = lockedPlan.getEndTime().getTime();

        // 检查两个时间段是否有重叠
        return lockedPlanStart < shiftEndTime && lockedPlanEnd > shiftStartTime;
    }

    /**
     * Example: 28800 seconds on any date give that date's 08:00 in the default time zone; the
     * seconds are cast to int before being added.
     */
    private static long getShiftTimeInMillis(Date baseDate, long seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);  // 设置为当天00:00:00.000
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // 加上班次时间
        cal.add(Calendar.SECOND, (int) seconds);
        return cal.getTimeInMillis();
    }

    /**
     * Returns the free parts of one shift on a date after removing locked plans. Example: shift
     * 08:00–17:00 with plans 10:00–11:00 and 10:30–12:00 merges the plans to 10:00–12:00 and
     * returns 08:00–10:00 and 12:00–17:00. No overlapping plan returns the whole shift; a shift
     * fully covered returns an empty list.
     */
    private List<TimeSegment> splitShiftByLockedPlans(MpsShiftModel shift, List<LockedProductionPlan> lockedPlans, Date scheduleDate) {
        List<TimeSegment> availableSegments = new ArrayList<>(16);
        long shiftStartTime = getShiftTimeInMillis(scheduleDate, shift.getBeginTime());
        long shiftEndTime = getShiftTimeInMillis(scheduleDate, shift.getEndTime());
        // Begin and end both 0 means a full 24-hour shift from midnight.
        if (shift.getBeginTime() == 0 && shift.getEndTime() == 0) {
            shiftEndTime = shiftStartTime + 24 * 60 * 60 * 1000L;
        }
        // A cross-midnight shift such as 22:00–06:00 ends at 06:00 the next day.
        if (shift.getEndTime() < shift.getBeginTime()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(shiftEndTime);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            shiftEndTime = cal.getTimeInMillis();
        }
        availableSegments.add(new TimeSegment(shiftStartTime, shiftEndTime));
        List<LockedProductionPlan> overlappingPlans = lockedPlans.stream()
                .filter(plan -> isShiftOverlap(shift, plan, scheduleDate))
                .collect(Collectors.toList());
        if (overlappingPlans.isEmpty()) {
            return availableSegments;
        }
        List<TimeSegment> occupiedSegments = new ArrayList<>(16);
        for (LockedProductionPlan lockedPlan : overlappingPlans) {
            long lockedStart = lockedPlan.getStartTime().getTime();
            long lockedEnd = lockedPlan.getEndTime().getTime();
            // Clips each plan to the shift window so gaps are computed only inside the shift.
            lockedStart = Math.max(lockedStart, shiftStartTime);
            lockedEnd = Math.min(lockedEnd, shiftEndTime);
            occupiedSegments.add(new TimeSegment(lockedStart, lockedEnd));
        }
        occupiedSegments = mergeOverlappingSegments(occupiedSegments);
        List<TimeSegment> result = new ArrayList<>();
        occupiedSegments.sort(Comparator.comparingLong(TimeSegment::getStartTime));
        // Walks the merged occupied spans in order, emitting each gap before a span and finally
        // the tail after the last one.
        long currentTime = shiftStartTime;
        for (TimeSegment occupied : occupiedSegments) {
            if (currentTime < occupied.getStartTime()) {
                result.add(new TimeSegment(currentTime, occupied.getStartTime()));
            }
            currentTime = occupied.getEndTime();
        }
        if (currentTime < shiftEndTime) {
            result.add(new TimeSegment(currentTime, shiftEndTime));
        }
        return result;
    }

    /**
     * Sorts the given list in place by start, then joins spans that overlap or touch, so
     * 08:00–10:00 and 10:00–11:00 become 08:00–11:00. Null or empty input returns a new empty
     * list.
     */
    private List<TimeSegment> mergeOverlappingSegments(List<TimeSegment> segments) {
        if (segments == null || segments.isEmpty()) {
            return new ArrayList<>();
        }
        segments.sort(Comparator.comparingLong(TimeSegment::getStartTime));
        List<TimeSegment> merged = new ArrayList<>();
        TimeSegment current = segments.get(0);
        for (int i = 1; i < segments.size(); i++) {
            TimeSegment next = segments.get(i);
            if (current.getEndTime() >= next.getStartTime()) {
                current = new TimeSegment(
                        current.getStartTime(),
                        Math.max(current.getEndTime(), next.getEndTime()));
            } else {
                merged.add(current);
                current = next;
            }
        }
        merged.add(current);
        return merged;
    }

    /**
     * The locked plan with the latest end at or before the given time, or null; used to find what
     * material ran just before a free segment.
     */
    private LockedProductionPlan findPreviousLockedPlan(long timeMillis, List<LockedProductionPlan> lockedPlans) {
        return lockedPlans.stream()
                .filter(plan -> plan.getEndTime().getTime() <= timeMillis)
                .max(Comparator.comparing(plan -> plan.getEndTime().getTime()))
                .orElse(null);
    }

    /**
     * Builds a shift object limited to one free segment for allocateShift. If the recorded last
     * end for this shift and date is later than the segment start, the caller's segment is moved
     * forward. Capacity is the lesser of the segment's hours and the shift's remaining capacity,
     * so a 5-hour segment on a shift with 3 hours left yields 3.
     */
    private MpsShiftModel createTemporaryShiftForSegment(Date scheduleDate, MpsShiftModel originalShift, TimeSegment segment) {
        MpsShiftModel tempShift = new MpsShiftModel();
        tempShift.setShiftId(originalShift.getShiftId());
        ShiftSegmentKey key = new ShiftSegmentKey(originalShift.getShiftId(), scheduleDate.getTime());
        // Keyed by the schedule date's timestamp, the same key handlePartialScheduling writes.
        Date nextOrderBeginDate = shiftLastEndTimeMap.get(key);
        if (null != nextOrderBeginDate) {
            Date originalStartTime = new Date(segment.getStartTime());
            if (nextOrderBeginDate.compareTo(originalStartTime) > 0) {
                segment.setStartTime(nextOrderBeginDate.getTime());
            }
        }
        tempShift.setBeginTime(reverseGetShiftTimeInMillis(segment.getStartTime(), scheduleDate));
        tempShift.setEndTime(reverseGetShiftTimeInMillis(segment.getEndTime(), scheduleDate));
        BigDecimal segmentCapacity = segment.getDurationHours();
        BigDecimal originalCapacity = originalShift.getRemainingCapacity();
        BigDecimal adjustedCapacity = segmentCapacity.min(originalCapacity);
        tempShift.setRemainingCapacity(adjustedCapacity);
        tempShift.setWorkTime(adjustedCapacity);
        return tempShift;
    }

    /**
     * Orders with a non-zero sequence come first in ascending sequence, the rest follow by
     * priority rank from the priority helper; both sorts are stable, so ties keep input order.
     * Example: A with sequence 2, B with sequence 0 and C with sequence 1 come out as C, A, B.
     */
    private List<Order> sortOrders(List<Order> orders) {
        List<Order> sequenced = new ArrayList<>(16);
        List<Order> unsequenced = new ArrayList<>(16);

        // Sets unscheduData, which getSelectDataSet filters on.
        unscheduData = orders.stream().map(Order::getSourceorderentryid).collect(Collectors.toList());
        DataSet selectDataSet = getSelectDataSet();
        DataSet sortOrderDataSet = getSortOrderDataSet(selectDataSet);
        setOrderPriority(sortOrderDataSet, orders);
        sortOrderDataSet.close();
        selectDataSet.close();
        for (Order o : orders) {
            if (o.getSequence() == null || o.getSequence().equals(0)) {
                unsequenced.add(o);
            } else {
                sequenced.add(o);
            }
        }
        sequenced.sort(Comparator.comparingInt(Order::getSequence));
        unsequenced.sort(Comparator.comparingInt(Order::getPriority));
        List<Order> sorted = new ArrayList<>();
        sorted.addAll(sequenced);
        sorted.addAll(unsequenced);
        return sorted;
    }

    /**
     * Records the surplus a material gets when an order's remaining quantity is rounded up to
     * whole batches and flags the order with cacheBatch. Example: 25 remaining with batch 10 gives
     * 3 batches and 30 made, so surplus 5 is stored and cacheBatch is true. While a positive
     * surplus is already stored for the material it returns early with cacheBatch false. A zero
     * batch quantity makes the division throw ArithmeticException.
     */
    private void setMaterialRemainMap(Order order) {
        BigDecimal originalQty = order.getRemainingQty();
        Long material = order.getMaterial();
        order.setCacheBatch(Boolean.FALSE);
        BigDecimal batchRemain = materialRemainMap.getOrDefault(material, BigDecimal.ZERO);
        if (batchRemain.compareTo(BigDecimal.ZERO) > 0) {
            return;
        }
        BigDecimal batchQty = order.getBatchQty();
        BigDecimal batchesNeeded = originalQty.divide(batchQty, 0, RoundingMode.UP);
        BigDecimal newProductionQty = batchesNeeded.multiply(batchQty);
        BigDecimal surplus = newProductionQty.subtract(originalQty);
        if (surplus.compareTo(BigDecimal.ZERO) > 0) {
            order.setCacheBatch(Boolean.TRUE);
            materialRemainMap.put(material, materialRemainMap.getOrDefault(material, BigDecimal.ZERO).add(surplus));
        }
    }

    /**
     * Acts only when a surplus entry exists for the material: a result of 25 with batch 10 leaves
     * remainder 5, so a serialized deep copy is cached for a later order to reuse.
     */
    private void isCacheScheduResult(ScheduleResult scheduleResult) {
        Order order = scheduleResult.getOrder();
        Long material = order.getMaterial();
        BigDecimal scheduledQty = scheduleResult.getScheduledQty();
        BigDecimal availableSupply = materialRemainMap.get(material);
        if (null == availableSupply) {
            return;
        }
        BigDecimal batchQty = order.getBatchQty();
        BigDecimal remainder = scheduledQty.remainder(batchQty);
        if (remainder.compareTo(BigDecimal.ZERO) != 0) {
            ScheduleResult cacheScheduleResult = (ScheduleResult) SerializationUtils.clone(scheduleResult);
            catchScheduleResult.add(cacheScheduleResult);
        }
    }


    /**
     * With bulk production on, covers part of an order from another order's batch surplus.
     * Example: order A left surplus 5 and a cached result; order B of the same material on this
     * line with 12 remaining gets a result of 5 that copies A's shift, capacity and times, the
     * surplus goes to 0, B keeps 7, and setMaterialRemainMap then stores B's own surplus of 3.
     * Returns null when bulk is off, when this order just created a surplus, or when no matching
     * cache exists.
     */
    private ScheduleResult createBatchScheduleResult(Order resultOrder, MpsProductionLineModel line) {
        Boolean bulkPro = planSchemeModel.getBulkPro();
        if (!bulkPro) {
            return null;
        }
        setMaterialRemainMap(resultOrder);
        Long material = resultOrder.getMaterial();
        BigDecimal resultScheduledQty = resultOrder.getRemainingQty();
        Boolean cacheBatch = resultOrder.getCacheBatch();
        // cacheBatch true means the first setMaterialRemainMap call just stored this order's own
        // surplus.
        if (cacheBatch) {
            return null;
        }
        BigDecimal materialRemain = materialRemainMap.get(material);
        if (null == materialRemain) {
            return null;
        }
        Iterator<ScheduleResult> iterator = catchScheduleResult.iterator();
        ScheduleResult remainBatchResult = new ScheduleResult();
        boolean isFind = Boolean.FALSE;
        while (iterator.hasNext()) {
            ScheduleResult cacheSchedule = iterator.next();
            Order order = cacheSchedule.getOrder();
            Long cacheMaterial = order.getMaterial();
            // Only a cache from a different source entry of the same material on this line
            // qualifies; the first match is used and removed.
            if (!material.equals(cacheMaterial)) {
                continue;
            }
            if (order.getSourceorderentryid().equals(resultOrder.getSourceorderentryid())) {
                continue;
            }
            if (line.getProductionlineid() != cacheSchedule.getProductLint()) {
                continue;
            }
            // The reused quantity is the smaller of this order's remaining quantity and the stored
            // surplus.
            if (resultScheduledQty.compareTo(materialRemain) <= 0) {
                cacheSchedule.setScheduledQty(resultScheduledQty);
            } else {
                cacheSchedule.setScheduledQty(materialRemain);
            }
            materialRemainMap.put(material, materialRemain.subtract(cacheSchedule.getScheduledQty()));
            remainBatchResult = createResult(resultOrder, cacheSchedule.getScheduledQty(), cacheSchedule.getShiftCode()
                    , cacheSchedule.getUsedCapacity(), cacheSchedule.getScheduleDate(), cacheSchedule.getScheduleBeginDate(),
                    cacheSchedule.getScheduleEndDate(), cacheSchedule.getProductLint(), Boolean.FALSE);
            remainBatchResult.setException(ResManager.loadKDString("当前订单的排产数量由其它来源订单编号“%1$s”产生的批量余量满足。", "ProductionScheduler_12", "mmc-pfcs-mservice-calcnode", new Object[]{cacheSchedule.getOrder().getSourceorderbillno()}));
            isFind = Boolean.TRUE;
            iterator.remove();
            break;
        }
        if (!isFind) {
            return null;
        }
        resultOrder.setRemainingQty(resultScheduledQty.subtract(remainBatchResult.getScheduledQty()));
        // The order's own rounding surplus is then recorded afresh.
        setMaterialRemainMap(resultOrder);
        return remainBatchResult;
    }


    /**
     * Decides whether one shift, usually a segment shift, can take at least one batch of the
     * order. Usable time is remaining capacity times utilization minus changeover and preparation:
     * 8 h at 90 % minus 0.5 and 0.2 leaves 6.5 h, i.e. 13 batches at 0.5 h. Returns null to mean
     * try another shift, an exception result when nothing can be placed, or the allocation from
     * handlePartialScheduling.
     */
    private ScheduleResult allocateShift(Order order, MpsShiftModel shift, MpsProductionLineModel line
            , Date scheduleDate, MpsWorkingCalendarModel dailyCalendarModel, BigDecimal changeover, BigDecimal prepareTime) {
        BigDecimal available = shift.getRemainingCapacity();
        if (null == changeover) {
            changeover = BigDecimal.ZERO;
        }
        // Utilization is a percentage; dividing by 100 always terminates, so the unscaled divide
        // cannot throw.
        BigDecimal capacityutilization = line.getCapacityutilization().divide(BigDecimal.valueOf(100));
        available = available.multiply(capacityutilization);
        // 保留一份可用时长，为产能不足部分排产使用
        BigDecimal handlePartialAvailable = available;
        available = available.subtract(changeover).subtract(prepareTime); // 扣除换产时间和准备时间
        boolean allowOvertime = planSchemeModel.getBeatTimeAddSchedu();
        // With overtime allowed a partial batch counts as one (rounded up); otherwise only whole
        // batches fit.
        RoundingMode roundingMode = allowOvertime ? RoundingMode.UP : RoundingMode.DOWN;
        BigDecimal possibleBatches;
        String capacityType = line.getCapacityType();
        //日产量
        if ("C".equals(capacityType)) {
            BigDecimal hourlyCapacity = calculateHourlyCapacity(order, dailyCalendarModel);
            BigDecimal availableQty = hourlyCapacity.multiply(available);
            // For daily-output lines a batch is one unit, so batches equal whole units producible
            // in the usable hours, e.g. 50 per hour times 6.5 h gives 325.
            possibleBatches = availableQty.divide(BigDecimal.ONE, 0, roundingMode);
        } else {
            // 根据用时计算可生产批次
            possibleBatches = available.divide(order.getTactTime(), 0, roundingMode);
        }
        // No usable time: while any shift of the day still has capacity, this shift's remaining
        // capacity is set to the non-positive figure and null is returned; otherwise an exception
        // result is made.
        if (available.compareTo(BigDecimal.ZERO) <= 0) {
            if (hasRemainingShifts(dailyCalendarModel)) {
                shift.setRemainingCapacity(available);
                log.info("###allocateShift 剩余产能等于0转移到下一班次###");
                return null; // 返回null表示需要继续查找其他班次
            }
            return createExceptionResult(order, ResManager.loadKDString("产能不足且无后续班次", "ProductionScheduler_2", "mmc-pfcs-mservice-calcnode", new Object[]{}), scheduleDate, line.getProductionlineid());

        }
        // Time left but not enough for a batch: with overtime the shift is closed and an exception
        // result returned; without it null moves on while other shifts have capacity.
        if (possibleBatches.compareTo(BigDecimal.ZERO) <= 0) {
            if (allowOvertime) {
                // 允许超产，占满当前班次并转移
                shift.setRemainingCapacity(BigDecimal.ZERO);
                return createExceptionResult(order, ResManager.loadKDString("班次产能不足需转移", "ProductionScheduler_3", "mmc-pfcs-mservice-calcnode", new Object[]{}), scheduleDate, line.getProductionlineid());
            } else {
                // 不允许启动，尝试下一个班次
                if (hasRemainingShifts(dailyCalendarModel)) {
                    log.info("###allocateShift 剩余产能不足以生产一批转移到下一班次###【" + available + "】【" + order.getTactTime() + "】");
                    return null; // 返回null表示需要继续查找其他班次
                }
                return createExceptionResult(order, ResManager.loadKDString("最终产能不足无法排产", "ProductionScheduler_4", "mmc-pfcs-mservice-calcnode", new Object[]{}), scheduleDate, line.getProductionlineid());
            }
        }
        return handlePartialScheduling(order, shift, line, handlePartialAvailable, dailyCalendarModel, changeover, scheduleDate, prepareTime);
    }

    private MpsWorkingCalendarModel getDailyCalendarModel(MpsProductionLineModel line, Date date) {
        for (MpsWorkingCalendarModel calendarModel : mpsWorkingCalendarModel) {
            long proLineid = calendarModel.getProLineid();
            long calendarDate = calendarModel.getDate();
            long lineId = line.getProductionlineid();
            if (proLineid == lineId && isSameDay(calendarDate, date)) {
                return calendarModel;
            }
        }
        return null;
    }

    /**
     * Loads calendars and plan scheme into the static fields and the unscheduled-order model into
     * this instance; the calendar list is logged in full.
     */
    private void getCalendarModel() {
        MpsProLineRuleModel mpsProLineRuleModel = env.getService(MpsProLineRuleModel.class);
        // 生产线日历
        mpsWorkingCalendarModel = mpsProLineRuleModel.getMpsWorkingCalendarModel();
        // 排产方案
        planSchemeModel = env.getService(MpsPlanSchemeModel.class);
        log.info("MPSProductPlanCalculateStep getCalendarModel 生产线日历" + mpsWorkingCalendarModel);

        mpsUnscheduModel = env.getService(MpsUnscheduModel.class);
    }

    /**
     * Places as much of the order as fits and returns the result, updating the shift's remaining
     * capacity, the order's remaining quantity, the calendar's current material, the line's last
     * order entry and the shift's last end time. Example for a beat line: 7.2 usable hours minus
     * 0.5 changeover and 0.2 preparation give 6.5 h, 13 batches of 10, so 130; with 80 remaining
     * it places 80 using 8 batches times 0.5 = 4 h, which divided by 0.9 utilization plus 0.7 h
     * gives 5.1444 h, leaving 2.8556 h of an 8-hour shift.
     */
    private ScheduleResult handlePartialScheduling(Order order, MpsShiftModel shift, MpsProductionLineModel line,
                                                   BigDecimal available, MpsWorkingCalendarModel dailyCalendarModel, BigDecimal changeover, Date scheduleDate, BigDecimal prepareTime) {
        boolean allowOvertime = planSchemeModel.getBeatTimeAddSchedu();
        BigDecimal capacityutilization = line.getCapacityutilization().divide(BigDecimal.valueOf(100));
        if (null == changeover) {
            changeover = BigDecimal.ZERO;
        }
        BigDecimal tactTime = order.getTactTime();
        BigDecimal batchQty = order.getBatchQty();
        BigDecimal effectiveCapacity = available.subtract(changeover).subtract(prepareTime);
        RoundingMode roundingMode = allowOvertime ? RoundingMode.UP : RoundingMode.DOWN;
        BigDecimal possibleBatches;
        String capacityType = line.getCapacityType();
        BigDecimal hourlyCapacity = BigDecimal.ZERO;
        // For "C" lines the order's tact time is replaced by the hours per unit and a batch
        // becomes one unit; that value stays on the order afterwards.
        if ("C".equals(capacityType)) {
            hourlyCapacity = calculateHourlyCapacity(order, dailyCalendarModel);
            order.setTactTime(BigDecimal.ONE.divide(hourlyCapacity, 10, RoundingMode.HALF_UP));
            BigDecimal availableQty = hourlyCapacity.multiply(effectiveCapacity);
            possibleBatches = availableQty.divide(BigDecimal.ONE, 0, roundingMode);
            batchQty = BigDecimal.ONE;
        } else {
            possibleBatches = effectiveCapacity.divide(order.getTactTime(), 0, roundingMode);
        }
        BigDecimal scheduledQty = possibleBatches.multiply(batchQty);
        BigDecimal usedCapacity;
        if ("C".equals(capacityType)) {
            BigDecimal dailyProduction = order.getDailyproduction();
            // When the placed quantity equals the full daily output, the whole day's shift hours
            // are charged rather than quantity divided by rate.
            if (dailyProduction.compareTo(scheduledQty) == 0) {
                BigDecimal dailyTotalWorkTime = calculateDailyTotalWorkTime(dailyCalendarModel);
                usedCapacity = dailyTotalWorkTime;
            } else {
                usedCapacity = scheduledQty.divide(hourlyCapacity, 10, RoundingMode.HALF_UP);
            }
        } else {
            usedCapacity = possibleBatches.multiply(tactTime);
        }
        // Never places more than the order needs; capacity is recomputed for the smaller quantity,
        // rounding beat batches up.
        if (scheduledQty.compareTo(order.getRemainingQty()) > 0) {
            scheduledQty = order.getRemainingQty();
            if ("C".equals(capacityType)) {
                usedCapacity = scheduledQty.divide(hourlyCapacity, 10, RoundingMode.HALF_UP);
            } else {
                usedCapacity = scheduledQty.divide(batchQty, 0, RoundingMode.UP).multiply(tactTime);
            }
        }
        // Divides line time by utilization to get shift time, then adds the fixed losses, so the
        // shift is charged more clock time than pure production.
        usedCapacity = usedCapacity.divide(capacityutilization, 10, RoundingMode.HALF_UP).add(changeover).add(prepareTime); // 加上换产时间和准备时间
        BigDecimal newRemaining = shift.getRemainingCapacity().subtract(usedCapacity);
        // Remaining capacity is floored at zero.
        shift.setRemainingCapacity(newRemaining.compareTo(BigDecimal.ZERO) >= 0 ? newRemaining : BigDecimal.ZERO);
        long beginTime = shift.getBeginTime();
        long endTime = shift.getEndTime();
        BigDecimal cycle = order.getCycle(); // 获取生产周期
        if (null == cycle) {
            cycle = BigDecimal.ZERO;
        }
        // Start comes from the last recorded end for this shift and date when present, never
        // earlier than the shift start; otherwise from the shift's own begin offset.
        ShiftSegmentKey key = new ShiftSegmentKey(shift.getShiftId(), scheduleDate.getTime());
        Date lastEndTime = shiftLastEndTimeMap.get(key);
        Date shiftStartTime = new Date(getShiftTimeInMillis(scheduleDate, shift.getBeginTime()));
        Map<String, Date> dateMap;
        if (lastEndTime != null) {
            if (shiftStartTime.compareTo(lastEndTime) > 0) {
                lastEndTime = shiftStartTime;
            }
            dateMap = calculateProductionTime(order, scheduleDate, lastEndTime.getTime(), usedCapacity, changeover, cycle, prepareTime, "C".equals(capacityType));
        } else {
            dateMap = calculateProductionTime(order, scheduleDate, beginTime, endTime, usedCapacity, changeover, cycle, prepareTime, "C".equals(capacityType));

        }
        Date scheduleBeginTime = dateMap.get(scheduleBegin);
        Date scheduleEndTime = dateMap.get(scheduleEnd);
        Date scheduleBatchEndTime = dateMap.get(scheduleBatchEnd);
        // Records the material now on the line so later changeover lookups start from it.
        dailyCalendarModel.setInitMat(order.getMaterial());
        Boolean bulkPro = planSchemeModel.getBulkPro();
        ScheduleResult result = createResult(order, scheduledQty, shift.getShiftId(), usedCapacity, scheduleDate,
                scheduleBeginTime, scheduleEndTime, line.getProductionlineid(), bulkPro);
        // getPrepareTime compares against this id to skip preparation when the same order
        // continues.
        line.setOrderEntryId(result.getOrder().getId());
        BigDecimal remainingQty = order.getRemainingQty().subtract(scheduledQty);
        // 如果有剩余数量且允许超产，则设置班次产能为0，表示全部占用
        if (remainingQty.compareTo(BigDecimal.ZERO) > 0 && allowOvertime) {
            // Under overtime a partly placed order closes the shift.
            shift.setRemainingCapacity(BigDecimal.ZERO);
        }
        order.setRemainingQty(remainingQty);
        // The next placement in this shift starts at this batch end, which excludes the production
        // cycle.
        shiftLastEndTimeMap.put(key, scheduleBatchEndTime);
        return result;
    }

    /**
     * Consecutive calendar days from startDate, or from now when it is null; a length of 0 gives
     * an empty array.
     */
    private Date[] generateScheduleDates(Date startDate, int totalDays) {
        Date[] scheduleDates = new Date[totalDays];
        if (startDate == null) {
            startDate = new Date();
        }
        for (int i = 0; i < totalDays; i++) {
            if (i == 0) {
                scheduleDates[i] = startDate;
            } else {
                scheduleDates[i] = getNextDay(scheduleDates[i - 1], 1);
            }
        }
        return scheduleDates;
    }


    /**
     * True if any shift in the day's calendar, not only the shifts still in the caller's list, has
     * positive remaining capacity.
     */
    private boolean hasRemainingShifts(MpsWorkingCalendarModel dailyCalendarModel) {
        return dailyCalendarModel.getShiftModels().stream()
                .anyMatch(s -> s.getRemainingCapacity().compareTo(BigDecimal.ZERO) > 0);
    }


    /**
     * Order-bound exception row with zero quantity and detail false; the mutual-exclusion checks
     * ignore it because its exception text is set.
     */
    private ScheduleResult createExceptionResult(Order order, String message, Date scheduleDate, Long lineId) {
        ScheduleResult result = new ScheduleResult();
        result.setOrder(order);
        result.setScheduleDate(scheduleDate);
        result.setProductLint(lineId);
        result.setScheduledQty(BigDecimal.ZERO);
        result.setException(message);
        result.setDetail(Boolean.FALSE);
        return result;
    }

    /**
     * Builds an allocation row with the quantity also converted to the base unit. If the scheme
     * forbids placing after the demand date and the require date, time of day included, is before
     * the schedule date, an exception message is added while the quantity is kept. With bulk
     * production the row may also be cached for surplus reuse.
     */
    private ScheduleResult createResult(Order order, BigDecimal scheduledQty, Long shiftId, BigDecimal usedCapacity, Date scheduleDate, Date scheduleBeginTime, Date scheduleEndTime, Long lineId, Boolean isBulkPro) {
        ScheduleResult result = new ScheduleResult();
        result.setScheduledQty(scheduledQty);
        BigDecimal baseQty = getBaseQty(order, scheduledQty);
        result.setScheduledBaseQty(baseQty);
        result.setOrder(order);
        result.setShiftCode(shiftId);
        result.setUsedCapacity(usedCapacity);
        result.setScheduleDate(scheduleDate);
        result.setScheduleBeginDate(scheduleBeginTime);
        result.setScheduleEndDate(scheduleEndTime);
        result.setProductLint(lineId);
        result.setDetail(Boolean.FALSE);

        Boolean scheduAfterDeamdDate = planSchemeModel.getScheduAfterDeamdDate();
        Date requireDate = order.getRequireDate();
        if (!scheduAfterDeamdDate && null != requireDate && requireDate.compareTo(scheduleDate) < 0) {
            result.setException(ResManager.loadKDString("排产计划的排产日期晚于需求日期。", "ProductionScheduler_13", "mmc-pfcs-mservice-calcnode", new Object[]{}));
        }
        if (isBulkPro) {
            isCacheScheduResult(result);
        }
        return result;
    }

    /**
     * Line-level message with no order; detail true makes result scans skip it.
     */
    private ScheduleResult createException(String exception) {
        ScheduleResult result = new ScheduleResult();
        result.setException(exception);
        result.setDetail(Boolean.TRUE);
        return result;
    }

    /**
     * Adds days through Calendar, so month and year rollovers are handled; a negative count goes
     * backwards.
     */
    public static Date getNextDay(Date date, Integer next) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 将日历的天数增加指定天数
        calendar.add(Calendar.DAY_OF_MONTH, next);
        return calendar.getTime();
    }

    /**
     * Compares year, month and day in the default time zone only.
     */
    public static boolean isSameDay(long timestamp, Date date) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timestamp);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }


    /**
     * Returns the changeover loss in hours of the first rule whose before side matches the
     * previous material and whose after side matches the next one, or 0 when none matches. The
     * before side may be an exact material, the material's group from getMatTomatType, its control
     * group from getMatTomatGroup, or "F". Minutes are divided by 60 and seconds by 3600, so 30
     * minutes give 0.5 h; any other unit is taken as hours.
     */
    private BigDecimal getChangeTime(MpsProductionLineModel productionLine, Long preMatId, Long matId) {
        Map<Long, Long> matTomatType = mpsUnscheduModel.getMatTomatType();
        Map<Long, Long> matTomatGroup = mpsUnscheduModel.getMatTomatGroup();
        List<MpsChangeLineModel> mpsChangeLineModels = productionLine.getMpsChangeLineModels();
        for (MpsChangeLineModel mpsChangeLineModel : mpsChangeLineModels) {
            boolean isCon = false;
            String changeBeforeType = mpsChangeLineModel.getChangeBeforeType();
            String changeBeforePro = mpsChangeLineModel.getChangeBeforePro();
            String changeAfterType = mpsChangeLineModel.getChangeAfterType();
            String changeAfterPro = mpsChangeLineModel.getChangeAfterPro();
            BigDecimal changeLoss = mpsChangeLineModel.getChangeLoss(); // 换产耗时
            String timeunitNumber = mpsChangeLineModel.getTimeunitNumbers();
            if ("minute".equals(timeunitNumber)) {
                changeLoss = changeLoss.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
            } else if ("second".equals(timeunitNumber)) {
                changeLoss = changeLoss.divide(new BigDecimal(3600), 10, RoundingMode.HALF_UP);
            }
            if ("bd_material".equals(changeBeforeType)) {
                if (StringUtils.equals(changeBeforePro, preMatId.toString())) {
                    isCon = getChangeLossCapa(changeAfterType, changeAfterPro, matId, matTomatType, matTomatGroup);
                }
            } else if ("bd_materialgroup".equals(changeBeforeType)) {
                Long matType = matTomatType.get(preMatId);
                if (StringUtils.equals(changeBeforePro, matType.toString())) {
                    isCon = getChangeLossCapa(changeAfterType, changeAfterPro, matId, matTomatType, matTomatGroup);
                }
            } else if ("bd_materialcontrolgroup".equals(changeBeforeType)) {
                Long matGroup = matTomatGroup.get(preMatId);
                if (StringUtils.equals(changeBeforePro, matGroup.toString())) {
                    isCon = getChangeLossCapa(changeAfterType, changeAfterPro, matId, matTomatType, matTomatGroup);
                }
            } else if ("F".equals(changeBeforeType)) {
                // "F" on the before side matches whatever ran before.
                isCon = getChangeLossCapa(changeAfterType, changeAfterPro, matId, matTomatType, matTomatGroup);
            }
            // Rule order decides: the first matching rule wins even if a later one is more
            // specific.
            if (isCon) {
                return changeLoss;
            }
        }
        return BigDecimal.ZERO;
    }


    /**
     * Same four kinds of match for the after side, tested against the next material.
     */
    private Boolean getChangeLossCapa(String changeAfterType, String changeAfterPro, Long matId, Map<Long, Long> matTomatType, Map<Long, Long> matTomatGroup) {
        if ("bd_material".equals(changeAfterType)) {
            if (StringUtils.equals(changeAfterPro, matId.toString())) {
                return true;
            }
        } else if ("bd_materialgroup".equals(changeAfterType)) {
            if (StringUtils.equals(changeAfterPro, matTomatType.get(matId).toString())) {
                return true;
            }
        } else if ("bd_materialcontrolgroup".equals(changeAfterType)) {
            if (StringUtils.equals(changeAfterPro, matTomatGroup.get(matId).toString())) {
                return true;
            }
        } else if ("F".equals(changeAfterType)) {
            return true;
        }
        return false;
    }


    /**
     * 构建订单的批量信息
     */
    private void buildOrderBatchInfo(MpsProductionLineModel line, List<Order> orderList) {
        // Copies the line's per-material scheduling parameters onto each order and caches base
        // unit objects. A missing line, order list or schedule model list leaves everything
        // unchanged. An order takes the model of its material, else of its material group, else
        // of its control group; for a duplicate the last schedule model wins, and orders without
        // a model keep their own values.
        if (line == null || orderList == null || orderList.isEmpty()) {
            return;
        }
        List<MpsProductionScheduModel> scheduleModels = line.getMpsProductionScheduModels();
        if (scheduleModels == null || scheduleModels.isEmpty()) {
            return;
        }
        // 构建物料ID到排产模型的快速查找表
        Map<String, MpsProductionScheduModel> scheduleMap = new HashMap<>();
        for (MpsProductionScheduModel model : scheduleModels) {
            if (model != null) {
                scheduleMap.put(model.getProductiontype() + "," + model.getProductionid(), model);
            }
        }
        Map<Long, Long> matTomatType = mpsUnscheduModel.getMatTomatType();
        Map<Long, Long> matTomatGroup = mpsUnscheduModel.getMatTomatGroup();
        List<Long> unitIdList = new ArrayList<>(16);
        // 为每个订单匹配对应的批量信息
        for (Order order : orderList) {
            if (order == null) {
                continue;
            }
            // Collected before the model lookup, so every order's base unit is cached even without
            // a model.
            Long baseUnit = order.getBaseUnit();
            if (null != baseUnit) {
                unitIdList.add(baseUnit);
            }
            Long materialId = order.getMaterial();
            MpsProductionScheduModel scheduleModel = scheduleMap.get("bd_material," + materialId);
            if (scheduleModel == null) {
                scheduleModel = scheduleMap.get("bd_materialgroup," + matTomatType.get(materialId));
            }
            if (scheduleModel == null) {
                scheduleModel = scheduleMap.get("bd_materialcontrolgroup," + matTomatGroup.get(materialId));
            }
            if (scheduleModel == null) {
                continue;
            }
            // 设置批量数量（节拍数量）
            BigDecimal beatNum = scheduleModel.getBeatnum();
            // The beat number serves as both batch count and batch quantity.
            if (beatNum != null) {
                order.setBatchCount(beatNum);
            }
            // 设置时间单位
            String timeunitnumber = scheduleModel.getTimeunitnumber();
            if (StringUtils.isNotBlank(timeunitnumber)) {
                order.setTimeUnit(timeunitnumber);
            }
            // 设置线速 (生产节拍)
            BigDecimal beatTime = scheduleModel.getBeattime();
            if (beatTime != null) {
                // Tact, cycle and preparation are stored in hours through Order.convertToHours,
                // each with its own unit.
                order.setTactTime(Order.convertToHours(beatTime, timeunitnumber));
            }

            BigDecimal productioncycle = scheduleModel.getProductioncycle();
            String cycleunitNumber = scheduleModel.getCycleunitNumber();
            if (null != productioncycle && null != cycleunitNumber) {
                order.setCycle(Order.convertToHours(productioncycle, cycleunitNumber));
            }
            // 设置批量大小（节拍数量）
            BigDecimal beatnum = scheduleModel.getBeatnum();
            if (beatnum != null) {
                order.setBatchQty(beatnum);
            }
            String capacityType = line.getCapacityType();

            // Daily production is copied only for daily-output lines ("C").
            if ("C".equals(capacityType)) {
                BigDecimal dailyProduction = scheduleModel.getDailyproduction();
                order.setDailyproduction(dailyProduction);
            }
            // 设置排产准备时间
            BigDecimal preparetime = scheduleModel.getPreparetime();
            String preparetimeUnitNumber = scheduleModel.getPreparetimeUnitNumber();
            if (null == preparetime) {
                preparetime = BigDecimal.ZERO;
            }
            // A missing preparation time becomes 0 hours.
            order.setPrepareTime(Order.convertToHours(preparetime, preparetimeUnitNumber));
        }
        // Loads units once for all collected ids into the static unitMap that getBaseQty reads.
        if (unitIdList.size() > 0) {
            Map<Object, DynamicObject> unitGroup = BusinessDataServiceHelper.loadFromCache("bd_measureunits", new QFilter("id", "in", unitIdList).toArray());
            for (Map.Entry<Object, DynamicObject> mapEntry : unitGroup.entrySet()) {
                DynamicObject baseUnit = mapEntry.getValue();
                unitMap.put(baseUnit.getLong("id"), baseUnit);
            }
        }

    }

    /**
     * begin is seconds after midnight of scheduleDate; it becomes an absolute millisecond start
     * and the other overload does the work.
     */
    public static Map<String, Date> calculateProductionTime(Order order, Date scheduleDate, long begin, long end, BigDecimal usedCapacity, BigDecimal changeLoss, BigDecimal cycle, BigDecimal prepareTime, Boolean isDayilyProduct) {
        begin = begin * 1000;
        end = end * 1000;
        // 计算当天0点时间戳（毫秒）
        long baseTime = getStartOfDay(scheduleDate).getTime();
        // 计算实际开始时间
        long startTime = baseTime + begin;
        return calculateProductionTime(order, scheduleDate, startTime, usedCapacity, changeLoss, cycle, prepareTime, isDayilyProduct);
    }


    /**
     * Turns a charged capacity into start, end and batch-end times. Fixed losses are removed from
     * usedCapacity to get production hours; the start moves by changeover only when
     * isChangeMaterial is set, then by preparation. Example: 5.1444 h used with 0.5 changeover and
     * 0.2 preparation leaves 4.4444 h; from 08:00 the start is 08:42 and the batch end 13:08:40,
     * and for a beat line the end is 4.4444 − 0.5 tact + 2 cycle = 5.9444 h after the start,
     * 14:38:40.
     */
    public static Map<String, Date> calculateProductionTime(Order order, Date scheduleDate, long startTimeMillis, BigDecimal usedCapacity, BigDecimal changeLoss, BigDecimal cycle, BigDecimal prepareTime, Boolean isDayilyProduct) {
        // 1小时 = 3600000毫秒
        BigDecimal millisecondsPerHour = new BigDecimal(3600 * 1000);
        BigDecimal tactTime = order.getTactTime(); // 每批次生产时间（小时）
        BigDecimal actualCapacity = usedCapacity;
        actualCapacity = actualCapacity.subtract(prepareTime).subtract(changeLoss); // 扣除准备时间和换产时间
        BigDecimal requiredUsedCapacity;
        // For beat lines the end drops one tact and adds the production cycle; daily-output lines
        // use production hours alone.
        if (!isDayilyProduct) {
            requiredUsedCapacity = actualCapacity.subtract(tactTime).add(cycle); // 得到总共需要的产能
        } else {
            requiredUsedCapacity = actualCapacity; // 得到总共需要的产能
        }
        // 转换为毫秒
        BigDecimal requiredMillis = requiredUsedCapacity.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
        // setScale(0) removes fractions, so longValueExact below can only fail on overflow.
        BigDecimal requiredBatchMillis = actualCapacity.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
        long startTime = startTimeMillis;
        if (isChangeMaterial) {
            changeLoss = changeLoss.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
            startTime = startTime + changeLoss.longValueExact();
        }
        prepareTime = prepareTime.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
        startTime = startTime + prepareTime.longValueExact();
        // The end includes the cycle; the batch end marks when the line is free again.
        long endTime = startTime + requiredMillis.longValueExact();
        long batchEndTime = startTime + requiredBatchMillis.longValueExact();

        Map<String, Date> result = new HashMap<>();
        result.put(scheduleBegin, new Date(startTime));
        result.put(scheduleEnd, new Date(endTime));
        result.put(scheduleBatchEnd, new Date(batchEndTime));

        return result;
    }

    private static Date getStartOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Orders the data set by the line's demand priority rule.
     */
    private DataSet getSortOrderDataSet(DataSet dataSet) {
        return PriorityCalculationHelper.sortByDataSet(demandpriority, dataSet);
    }


    /**
     * Ranks rows 1, 2, 3 and so on in data set order, keyed by entry id; an order whose entry id
     * is absent gets 1, tying with the top row, and a repeated entry id keeps its later rank.
     */
    private void setOrderPriority(DataSet dataSet, List<Order> orderList) {
        int priority = 1;
        Map<Long, Integer> orderPriorityMap = new HashMap<>(16);
        for (Row row : dataSet) {
            Long entryId = row.getLong("entryentity.id");
            orderPriorityMap.put(entryId, priority);
            priority++;
        }
        for (Order order : orderList) {
            Integer priorityByMap = orderPriorityMap.getOrDefault(order.getSourceorderentryid(), 1);
            order.setPriority(priorityByMap);
        }
    }

    /**
     * Reads unscheduled order rows whose entry id is in unscheduData, selecting every field from
     * getAllSelectField.
     */
    private DataSet getSelectDataSet() {
        QFilter id_qFilter = new QFilter("entryentity.id", "in", unscheduData);
        return QueryServiceHelper.queryDataSet(ProductionScheduler.class.getName(), "pfcs_unscheduledorders",
                allSelectField, new QFilter[]{id_qFilter}, "");
    }

    /**
     * Header fields followed by entry fields prefixed "entryentity.", then the trailing comma is
     * cut; with no fields at all the substring call throws.
     */
    private String getAllSelectField() {
        StringBuilder selectField = new StringBuilder();
        DataEntityPropertyCollection properties = getEntryProperties(false);
        getSelectField(properties, false, selectField);
        DataEntityPropertyCollection entityProperties = getEntryProperties(true);
        getSelectField(entityProperties, true, selectField);
        return selectField.substring(0, selectField.length() - 1);
    }

    /**
     * Appends each stored property name with a trailing comma, skipping DB-ignored or typeless
     * ones. A name ending in "_id" is cut at its first underscore, so "material_id" becomes
     * "material" and "a_b_id" becomes "a".
     */
    public void getSelectField(DataEntityPropertyCollection properties, Boolean isEntity, StringBuilder selectField) {
        for (IDataEntityProperty property : properties) {
            Class<?> propertyType = property.getPropertyType();
            if (property.isDbIgnore() || propertyType == null) {
                continue;
            }
            String name = property.getName();
            if (name.endsWith("_id")) {
                name = name.split("_")[0];
            }
            if (isEntity) {
                selectField.append("entryentity").append('.');
            }
            selectField.append(name).append(',');
        }
    }

    /**
     * Entry properties of the "entryentity" collection when isEntity, otherwise the header
     * properties.
     */
    public DataEntityPropertyCollection getEntryProperties(Boolean isEntity) {
        DataEntityPropertyCollection properties;
        if (isEntity) {
            EntryProp entryProp = (EntryProp) getMainEntityType().getProperty("entryentity");
            properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
        } else {
            properties = getMainEntityType().getProperties();
        }
        return properties;
    }

    public MainEntityType getMainEntityType() {
        return MetadataServiceHelper.getDataEntityType("pfcs_unscheduledorders");
    }


    /**
     * Lowers each shift's remaining capacity by the time locked plans take inside it. Example: an
     * 08:00–16:00 shift with 8 hours left and a plan 10:00–12:00 has 6 free hours, so 2 locked
     * hours are deducted and 6 remain; results are floored at 0. The shifts are shared with the
     * calendar, so the reduction persists there.
     */
    private void initShiftsWithLockedPlans(List<MpsShiftModel> shifts, List<LockedProductionPlan> lockedPlans, Date scheduleDate) {
        for (MpsShiftModel shift : shifts) {
            long shiftStartTime = getShiftTimeInMillis(scheduleDate, shift.getBeginTime());
            long shiftEndTime = getShiftTimeInMillis(scheduleDate, shift.getEndTime());

            // 如果班次跨天，调整结束时间
            if (shift.getEndTime() < shift.getBeginTime()) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(shiftEndTime);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                shiftEndTime = cal.getTimeInMillis();
            }

            // Window length in hours, with a cross-midnight end moved to the next day.
            BigDecimal totalShiftDuration = new BigDecimal(shiftEndTime - shiftStartTime)
                    .divide(new BigDecimal(3600000), 10, RoundingMode.HALF_UP);

            // 使用分段计算可用时间
            List<TimeSegment> availableTimeSegments = splitShiftByLockedPlans(shift, lockedPlans, scheduleDate);

            // 计算可用时间总时长
            BigDecimal availableDuration = BigDecimal.ZERO;
            for (TimeSegment segment : availableTimeSegments) {
                if (segment.isValid()) {
                    availableDuration = availableDuration.add(segment.getDurationHours());
                }
            }

            // 计算被锁定计划占用的时间 = 总时长 - 可用时间
            BigDecimal lockedDuration = totalShiftDuration.subtract(availableDuration);

            // 从初始班次产能中扣除锁定计划占用的时间
            BigDecimal remainingCapacity = shift.getRemainingCapacity();
            shift.setRemainingCapacity(remainingCapacity.subtract(lockedDuration));

            // 确保产能不会是负数
            if (shift.getRemainingCapacity().compareTo(BigDecimal.ZERO) < 0) {
                shift.setRemainingCapacity(BigDecimal.ZERO);
            }
        }
    }


    private Date getDateWithoutTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }


    /**
     * Inverse of getShiftTimeInMillis: seconds from midnight of baseDate, so 09:30 gives 34200;
     * times on the next day exceed 86400 and times before midnight give negative values.
     */
    public static long reverseGetShiftTimeInMillis(long shiftedTimeMillis, Date baseDate) {
        // 获取当天0点时间戳（毫秒）
        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startOfDayMillis = cal.getTimeInMillis();

        // 计算差值（毫秒）
        long diffMillis = shiftedTimeMillis - startOfDayMillis;

        // 转换为秒
        return diffMillis / 1000;
    }


    /**
     * Converts the scheduled quantity from the order's source unit to its base unit through
     * SchedulePlanHelper, passing the cached base unit object, which is null when
     * buildOrderBatchInfo did not load it.
     */
    private static BigDecimal getBaseQty(Order order, BigDecimal schedulerQty) {
        Long materialId = order.getMaterial();
        //源订单单位
        Long sourceUnit = order.getSourceunit();
        //基本单位
        Long baseUnit = order.getBaseUnit();
        DynamicObject baseUnitDy = unitMap.get(baseUnit);
        return SchedulePlanHelper.getDesQtyConv(materialId, sourceUnit, schedulerQty, baseUnitDy);
    }

    /**
     * 处理订单的需求日期逻辑
     */
    private List<Order> processOrdersWithDemandDate(List<Order> originalOrders, Date scheduleDate) {
        // 1. 基础过滤
        List<Order> ordersForToday = new ArrayList<>(16);
        // Keeps orders with quantity left whose demand date, compared by day, is not after the
        // schedule date; orders without a demand date always pass.
        for (Order order : originalOrders) {
            if (order.getRemainingQty().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            Date demandDate = order.getDemandDate();
            if (demandDate != null) {
                Date scheduleDateOnly = getDateWithoutTime(scheduleDate);
                Date demandDateOnly = getDateWithoutTime(demandDate);
                if (scheduleDateOnly.compareTo(demandDateOnly) < 0) {
                    continue;
                }
            }
            ordersForToday.add(order);
        }
        // 2. 如果没有可排产的订单，直接返回
        if (ordersForToday.isEmpty()) {
            log.info("在日期 " + scheduleDate + " 没有可排产的订单，跳过该日期");
            return ordersForToday;
        }
        // 3. 分离特定日期订单和常规订单
        List<Order> todaySpecificOrders = new ArrayList<>();
        // Orders due exactly today are split from the rest.
        List<Order> regularOrders = new ArrayList<>();
        for (Order order : ordersForToday) {
            Date demandDate = order.getDemandDate();
            if (demandDate != null && isSameDay(getDateWithoutTime(demandDate).getTime(), getDateWithoutTime(scheduleDate))) {
                todaySpecificOrders.add(order);
            } else {
                regularOrders.add(order);
            }
        }
        // 4. 特定日期订单优先排产逻辑
        List<Order> finalOrdersForToday = new ArrayList<>(ordersForToday);
        // Today's orders go first unless some other order has a smaller priority number than the
        // first of today's orders; for example, today's first order ranked 3 and another ranked 2
        // leave the list as filtered.
        if (!todaySpecificOrders.isEmpty()) {
            boolean hasHigherPriorityOrder = false;
            Order highestPriorityTodaySpecificOrder = todaySpecificOrders.get(0);
            for (Order regularOrder : regularOrders) {
                if (regularOrder.getPriority() < highestPriorityTodaySpecificOrder.getPriority()) {
                    hasHigherPriorityOrder = true;
                    break;
                }
            }
            if (!hasHigherPriorityOrder) {
                log.info("在日期 " + scheduleDate + " 执行插单逻辑，优先排产指定日期的订单");
                finalOrdersForToday = new ArrayList<>();
                finalOrdersForToday.addAll(todaySpecificOrders);
                finalOrdersForToday.addAll(regularOrders);
            }
            return finalOrdersForToday;
        }
        return finalOrdersForToday;
    }


    /**
     * 将时间单位编码转换为时间单位
     */
    public String getTimeunitNumbers(String timeunitNumber) {
        // "A" maps to hour, "B" to minute, and anything else, null included, to second.
        if ("A".equals(timeunitNumber)) {
            return "hour";
        } else if ("B".equals(timeunitNumber)) {
            return "minute";
        } else {
            return "second";
        }
    }


    /**
     * 检查物料是否与已排产物料存在互斥
     */
    private boolean checkMutualExclusion(Long materialId, List<MpsMutualModel> mpsMutualModels,
                                         Date scheduleDate, Long shiftId, List<ScheduleResult> results) {
        // 如果没有互斥模型配置，则直接返回false
        if (mpsMutualModels == null || mpsMutualModels.isEmpty()) {
            return false;
        }
        // 获取当前物料的所有互斥组
        Set<String> materialMutualGroups = new HashSet<>();
        // Collects the exclusion groups of the material, then returns true when a clean result on
        // the same day and shift id has a material in any of those groups. Rows with an exception
        // text or the detail flag, late-delivery rows included, are ignored, and no configured
        // groups give false.
        for (MpsMutualModel mutualModel : mpsMutualModels) {
            if (materialId.equals(mutualModel.getMutualPro())) {
                materialMutualGroups.add(mutualModel.getMutualGroup());
            }
        }
        // 如果当前物料没有互斥组，则直接返回false
        if (materialMutualGroups.isEmpty()) {
            return false;
        }
        // 检查已排产的结果中是否有同一天同一班次的互斥物料
        for (ScheduleResult result : results) {
            // 只检查正常排产结果（没有异常的）
            if (result.getException() != null || result.getDetail()) {
                continue;
            }
            Order scheduledOrder = result.getOrder();
            Long scheduledMaterialId = scheduledOrder.getMaterial();
            Date scheduledDate = result.getScheduleDate();
            Long scheduledShiftId = result.getShiftCode();
            // 检查是否同一天、同一班次
            if (shiftId.equals(scheduledShiftId) && isSameDay(scheduleDate.getTime(), scheduledDate)) {
                // 检查已排产的物料是否与当前物料存在互斥
                for (MpsMutualModel mutualModel : mpsMutualModels) {
                    // Any group shared by the two materials is a conflict.
                    if (scheduledMaterialId.equals(mutualModel.getMutualPro())) {
                        String mutualGroup = mutualModel.getMutualGroup();
                        if (materialMutualGroups.contains(mutualGroup)) {
                            log.info("###checkMutualExclusion物料【" + materialId
                                    + "】与物料【" + scheduledMaterialId + "】存在班次互斥，互斥组【" + mutualGroup + "】");
                            // 存在互斥组，返回true表示有互斥
                            return true;
                        }
                    }
                }
            }
        }
        // 不存在互斥组，返回false
        return false;
    }


    /**
     * Sum of all shift window lengths of the day in hours, regardless of locked plans or remaining
     * capacity: shifts 08:00–16:00 and 16:00–24:00 (57600 to 86400) give 16.
     */
    private BigDecimal calculateDailyTotalWorkTime(MpsWorkingCalendarModel dailyCalendarModel) {
        List<MpsShiftModel> dailyShifts = dailyCalendarModel.getShiftModels();
        BigDecimal totalWorkTime = BigDecimal.ZERO;
        for (MpsShiftModel shift : dailyShifts) {
            BigDecimal workstarttime = BigDecimal.valueOf(shift.getBeginTime()); // 班次开始时间，单位为秒
            BigDecimal workendtime = BigDecimal.valueOf(shift.getEndTime()); // 班次结束时间，单位为秒
            BigDecimal workTime = calculateShiftHour(workstarttime, workendtime);
            if (workTime != null) {
                totalWorkTime = totalWorkTime.add(workTime);
            }
        }
        return totalWorkTime;
    }


    /**
     * Daily output divided by total shift hours, e.g. 800 / 16 = 50 per hour; no shift hours gives
     * 0.
     */
    private BigDecimal calculateHourlyCapacity(Order order, MpsWorkingCalendarModel dailyCalendarModel) {
        // 计算每小时产能：每日产量 / 每日工作总时长
        BigDecimal dailyProduction = order.getDailyproduction(); // 每日产量
        // 计算每日工作总时长
        BigDecimal dailyTotalWorkTime = calculateDailyTotalWorkTime(dailyCalendarModel);
        if (dailyTotalWorkTime.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return dailyProduction.divide(dailyTotalWorkTime, 10, RoundingMode.HALF_UP);
    }

    /**
     * Begin and end are seconds after midnight and both 0 means 24 hours. Example: 22:00–06:00
     * (79200 to 21600) wraps to 108000, so 28800 s or 8 h.
     */
    private BigDecimal calculateShiftHour(BigDecimal workstarttime, BigDecimal workendtime) {
        // 计算工作时长（小时）
        if (workstarttime.compareTo(BigDecimal.ZERO) == 0 && workendtime.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.valueOf(24);
        }
        if (workendtime.compareTo(workstarttime) < 0) {
            // 如果结束时间小于开始时间，说明跨天了，需要加上一天的秒数
            workendtime = workendtime.add(BigDecimal.valueOf(24 * 60 * 60)); // 加上一天的秒数
        }
        BigDecimal workSecond = workendtime.subtract(workstarttime);
        return Order.convertToHours(workSecond, "second");
    }


    /**
     * Used when the changeover limit is reached: instead of switching material, it fills the
     * current shift ("A") or the day's shifts ("B") with other orders of the same material due
     * between today and demandleadtime days ahead. Returns true whenever such candidates exist,
     * even if none got placed, and false when the lead time is 0 or none qualify. Candidates may
     * include the triggering order itself.
     */
    private boolean handleMaxChangeoversWithRange(Order order, List<Order> allOrders, Date scheduleDate,
                                                  MpsProductionLineModel line, List<MpsShiftModel> remainingShifts,
                                                  MpsShiftModel currentShift, String changeLineType, List<ScheduleResult> results) {
        int schemeDemandDate = planSchemeModel.getDemandleadtime();
        if (schemeDemandDate == 0) {
            return Boolean.FALSE;
        }
        Date end = getNextDay(scheduleDate, schemeDemandDate);

        List<Order> candidates = new ArrayList<>();
        for (Order o : allOrders) {
            Date requireDate = o.getRequireDate();
            // The require date must fall within scheduleDate to scheduleDate plus lead time, both
            // ends inclusive, compared as timestamps.
            if (null == requireDate || requireDate.compareTo(scheduleDate) < 0 || requireDate.compareTo(end) > 0) {
                continue;
            }
            if (!o.getMaterial().equals(order.getMaterial()) || o.getRemainingQty().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            candidates.add(o);
        }

        if (!candidates.isEmpty()) {
            candidates.sort(Comparator.comparingInt(Order::getPriority));
            // 根据换产颗粒度处理
            if ("A".equals(changeLineType)) {
                // 班次的维度
                fillRemainingCapacityInShift(currentShift, candidates, line, scheduleDate, results);
            } else if ("B".equals(changeLineType)) {
                // 天的维度
                fillRemainingCapacityInDay(remainingShifts, candidates, line, scheduleDate, results);
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    /**
     * Places candidates in priority order into one shift until its capacity is gone or a candidate
     * places nothing; changeover handling mode leaves out changeover loss.
     */
    private void fillRemainingCapacityInShift(MpsShiftModel shift, List<Order> candidates,
                                              MpsProductionLineModel line, Date scheduleDate, List<ScheduleResult> results) {
        // 获取每日日历模型
        MpsWorkingCalendarModel dailyCalendarModel = getDailyCalendarModel(line, scheduleDate);
        if (dailyCalendarModel == null) {
            return;
        }
        // 使用循环逐个排产订单
        for (Order candidate : candidates) {
            if (shift.getRemainingCapacity().compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            if (candidate.getRemainingQty().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // 使用统一的排产方法处理锁定计划（换产处理）
            boolean hasProcessed = allocateOrderWithLockedPlans(candidate, shift, line, scheduleDate,
                    dailyCalendarModel, results, Boolean.TRUE);
            // 如果没有成功处理任何时间段，结束循环
            if (!hasProcessed) {
                break;
            }
        }
    }


    /**
     * Shifts with no capacity are skipped, and the loop stops once every candidate is fully
     * placed.
     */
    private void fillRemainingCapacityInDay(List<MpsShiftModel> remainingShifts, List<Order> candidates,
                                            MpsProductionLineModel line, Date scheduleDate, List<ScheduleResult> results) {
        // 遍历所有剩余班次
        for (MpsShiftModel shift : remainingShifts) {
            if (shift.getRemainingCapacity().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            fillRemainingCapacityInShift(shift, candidates, line, scheduleDate, results);
            // 如果没有剩余的候选订单，提前结束
            boolean hasRemainingCandidates = candidates.stream()
                    .anyMatch(candidate -> candidate.getRemainingQty().compareTo(BigDecimal.ZERO) > 0);
            if (!hasRemainingCandidates) {
                break;
            }
        }
    }

    /**
     * Places an order into the free segments of one shift and returns whether any segment produced
     * a result. Each segment takes changeover loss from the latest locked plan ending before it,
     * or else from the calendar's current material, unless losses are ignored or changeover
     * handling is on. The real shift's remaining capacity is reduced by each result's used
     * capacity and is not floored here.
     */
    private boolean allocateOrderWithLockedPlans(Order order, MpsShiftModel shift, MpsProductionLineModel line,
                                                 Date scheduleDate, MpsWorkingCalendarModel dailyCalendarModel, List<ScheduleResult> results, boolean isChangeoverHandling) {
        // 获取当天的锁定计划
        List<LockedProductionPlan> dailyLockedPlans = getLockedPlansForLineAndDate(line.getProductionlineid(), scheduleDate);

        // 根据锁定计划分割班次时间段
        List<TimeSegment> availableTimeSegments = splitShiftByLockedPlans(shift, dailyLockedPlans, scheduleDate);

        // 如果有锁定计划但没有可用时间段，说明班次被完全占满
        if (!dailyLockedPlans.isEmpty() && availableTimeSegments.isEmpty()) {
            // A shift fully taken by locked plans places nothing.
            return false;
        }

        // 跟踪是否成功处理了任何时间段
        boolean hasProcessedAnySegment = false;
        // 遍历可用时间段，未忽略换产损耗时计算换产时间
        for (TimeSegment segment : availableTimeSegments) {
            if (!segment.isValid()) {
                continue; // 跳过无效时间段
            }
            BigDecimal segmentChangeLoss = BigDecimal.ZERO;
            Boolean ignoreChangeLineLoss = planSchemeModel.getIgnoreChangeLineLoss();
            BigDecimal prepareTime = getPrepareTime(line, order);
            if (!ignoreChangeLineLoss && !isChangeoverHandling) {
                LockedProductionPlan previousLockedPlan = findPreviousLockedPlan(segment.getStartTime(), dailyLockedPlans);
                if (previousLockedPlan != null) {
                    if (!previousLockedPlan.getMaterial().equals(order.getMaterial())) {
                        segmentChangeLoss = getChangeTime(line, previousLockedPlan.getMaterial(), order.getMaterial());
                    }
                } else {
                    // Current material 0 means nothing ran before, so no loss.
                    long currentMaterial = dailyCalendarModel.getInitMat();
                    if (currentMaterial != 0 && currentMaterial != order.getMaterial()) {
                        segmentChangeLoss = getChangeTime(line, currentMaterial, order.getMaterial());
                    }
                }
            }
            MpsShiftModel segmentShift = createTemporaryShiftForSegment(scheduleDate, shift, segment);
            // Keyed by segment start, matching the keys the schedulers seed.
            ShiftSegmentKey key = new ShiftSegmentKey(shift.getShiftId(), segment.getStartTime());
            Date lastEndTime = shiftLastEndTimeMap.get(key);
            long segmentStartTime = segment.getStartTime();
            if (lastEndTime != null) {
                // A recorded end at or beyond the segment end means the segment is used up, so an
                // exception row is added and the segment skipped; one at or before the segment
                // start is reset to the start, and one inside the segment is kept.
                if (lastEndTime.getTime() <= segmentStartTime || lastEndTime.getTime() >= segment.getEndTime()) {
                    if (lastEndTime.getTime() > segmentStartTime) {
                        Date segmentStartDate = new Date(segmentStartTime);
                        results.add(createException(ResManager.loadKDString("上一个订单的结束时间“%1$s”晚于当前时间段“%2$s”，无法排产。", "ProductionScheduler_17", "mmc-mrp-mservice", new Object[]{lastEndTime, segmentStartDate})));
                        continue;
                    } else {
                        lastEndTime = new Date(segmentStartTime);
                        shiftLastEndTimeMap.put(key, lastEndTime);
                    }
                }
            } else {
                lastEndTime = new Date(segmentStartTime);
                shiftLastEndTimeMap.put(key, lastEndTime);
            }
            // 调用单班次排产逻辑
            ScheduleResult shiftResult = allocateShift(order, segmentShift, line, scheduleDate,
                    dailyCalendarModel, segmentChangeLoss, prepareTime);
            // null from allocateShift means this segment could not take a batch, so the next
            // segment is tried.
            if (shiftResult == null) {
                continue;
            }
            shiftResult.setScheduleDate(scheduleDate);
            results.add(shiftResult);
            hasProcessedAnySegment = true;
            BigDecimal usedCapacity = shiftResult.getUsedCapacity();
            BigDecimal remainingCapacity = shift.getRemainingCapacity();
            shift.setRemainingCapacity(remainingCapacity.subtract(usedCapacity));
            // 如果当前订单已完成，跳出循环
            if (order.getRemainingQty().compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
        }
        return hasProcessedAnySegment;
    }


    /**
     * Shift-by-shift placement for one day. For each order, shifts are tried earliest first, with
     * shift-level mutual exclusion and the changeover limit checked before
     * allocateOrderWithLockedPlans places what fits. A shift is dropped from the list when fully
     * locked, when it made no progress, when its capacity reaches zero, or when no open order
     * could fit one tact into it and overtime is off.
     */
    private void processShiftBasedScheduling(List<Order> finalOrdersForToday, List<MpsShiftModel> remainingShifts, MpsProductionLineModel line, Date scheduleDate, MpsWorkingCalendarModel dailyCalendarModel, List<LockedProductionPlan> dailyLockedPlans, long currentMaterial, int currentChangeovers, String changeLineType, List<Order> sortedOrders, List<ScheduleResult> results) {
        // 初始化每个班次的起始时间
        for (MpsShiftModel shift : remainingShifts) {
            List<TimeSegment> timeSegments = splitShiftByLockedPlans(shift, dailyLockedPlans, scheduleDate);
            if (timeSegments.isEmpty()) {
                continue;
            }
            for (TimeSegment segment : timeSegments) {
                Date segmentStartDate = new Date(segment.getStartTime());
                ShiftSegmentKey key = new ShiftSegmentKey(shift.getShiftId(), segment.getStartTime());
                shiftLastEndTimeMap.put(key, segmentStartDate);
                // Only the first free segment of each shift is seeded with its start as the last
                // end time.
                if (timeSegments.size() > 1) {
                    break;
                }
            }
        }
        // 使用班次级别的排产逻辑（支持时间段和锁定计划处理）
        for (Order order : finalOrdersForToday) {
            long material = order.getMaterial();

            Boolean ignoreChangeLineLoss = planSchemeModel.getIgnoreChangeLineLoss();
            BigDecimal currentChangeLoss = BigDecimal.ZERO;
            if (!ignoreChangeLineLoss && 0 != currentMaterial) {
                // 获取换产时间
                currentChangeLoss = getChangeTime(line, currentMaterial, material);
            }
            if (order.getRemainingQty().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // Batch-surplus reuse may shrink the order before the shift loop.
            ScheduleResult batchScheduleResult = createBatchScheduleResult(order, line);
            if (null != batchScheduleResult) {
                results.add(batchScheduleResult);
            }
            BigDecimal actualQty = order.getRemainingQty();
            // 处理订单在多个班次间分配的逻辑
            while (actualQty.compareTo(BigDecimal.ZERO) > 0) {
                // 安全检查：如果没有剩余班次，退出循环
                if (remainingShifts.isEmpty()) {
                    // No shifts left: the order keeps its remaining quantity for later days.
                    order.setRemainingQty(actualQty);
                    break;
                }
                // 按开始时间排序班次
                remainingShifts.sort(Comparator.comparingLong(MpsShiftModel::getBeginTime));
                // Shifts are re-sorted by begin seconds each pass and the earliest remaining one
                // is used.
                MpsShiftModel currentShift = remainingShifts.get(0);
                // 联动互斥
                if (checkMutualExclusion(material, line.getMpsMutualModels(), scheduleDate, currentShift.getShiftId(), results)) {
                    // A conflict ends this order for the day with a line-level exception.
                    results.add(createException(ResManager.loadKDString("当前物料与已排产物料存在互斥规则冲突。", "ProductionScheduler_16", "mmc-pfcs-mservice-calcnode", new Object[]{})));
                    break;
                }
                // 检查换产次数限制
                if (0 != currentMaterial && order.getMaterial() != currentMaterial && null != line.getChangeLineMaxNum()) {
                    // A changeover is a switch from a non-zero current material to a different
                    // one, checked only when the line has a limit.
                    isChangeMaterial = Boolean.TRUE;
                    int changeLineMaxNum = line.getChangeLineMaxNum();
                    boolean isChangeoverExceeded = false;

                    if ("A".equals(changeLineType)) {
                        // 班次颗粒度的换产判断
                        int shiftChangeovers = shiftChangeoverCount.getOrDefault(currentShift.getShiftId(), 0);
                        // Example: limit 2 with 2 changeovers already made in this shift makes a
                        // third exceed it, unless the scheme ignores the count.
                        if (shiftChangeovers + 1 > changeLineMaxNum) {
                            if (!planSchemeModel.getIgnoreChangeLineNum()) {
                                isChangeoverExceeded = true;
                            }
                        }
                    } else if ("B".equals(changeLineType)) {
                        // 日颗粒度的换产判断
                        if (currentChangeovers + 1 > changeLineMaxNum) {
                            if (!planSchemeModel.getIgnoreChangeLineNum()) {
                                isChangeoverExceeded = true;
                            }
                        }
                    }

                    // Over the limit, same-material orders in the lead-time window take the
                    // capacity instead; if none exist the order stops with an exception.
                    if (isChangeoverExceeded) {
                        if (!handleMaxChangeoversWithRange(order, sortedOrders, scheduleDate, line,
                                remainingShifts, currentShift, changeLineType, results)) {
                            results.add(createException(ResManager.loadKDString("换产次数超限", "ProductionScheduler_1", "mmc-pfcs-mservice-calcnode", new Object[]{})));
                            break;
                        }
                    } else {
                        // 增加换产计数
                        if ("A".equals(changeLineType)) {
                            shiftChangeoverCount.put(currentShift.getShiftId(),
                                    shiftChangeoverCount.getOrDefault(currentShift.getShiftId(), 0) + 1);
                        } else if ("B".equals(changeLineType)) {
                            // The daily count is local to this call.
                            currentChangeovers++;
                        }
                        // A counted changeover makes this order's material the current one.
                        currentMaterial = order.getMaterial();
                    }
                } else {
                    isChangeMaterial = Boolean.FALSE;
                }
                // Stores the count on the line; processPeriodBasedSchedulingNew reads this value
                // as its starting count.
                line.setCurrentChangeLineNum(currentChangeovers);
                // 计算当前班次有多少产能
                BigDecimal originalRemainingCapacity = currentShift.getRemainingCapacity();
                // A shift whose time is fully locked is dropped and the next one tried.
                List<TimeSegment> availableTimeSegments = splitShiftByLockedPlans(currentShift, dailyLockedPlans, scheduleDate);
                if (!dailyLockedPlans.isEmpty() && availableTimeSegments.isEmpty()) {
                    // 如果没有可用时间段但有锁定计划，说明班次被完全占满
                    remainingShifts.remove(0); // 移除无效班次
                    continue;
                }
                // 使用统一的排产方法处理锁定计划
                boolean hasProcessedAnySegment = allocateOrderWithLockedPlans(order, currentShift, line, scheduleDate, dailyCalendarModel, results, Boolean.FALSE);
                // 如果订单没有完成，检查当前班次是否还有剩余产能
                actualQty = order.getRemainingQty();
                // 如果班次剩余产能没有变化，说明没有进展，移除这个班次
                if (currentShift.getRemainingCapacity().compareTo(originalRemainingCapacity) == 0 && !hasProcessedAnySegment) {
                    // 移除当前班次，继续尝试下一个班次
                    remainingShifts.remove(0);
                    // No capacity change and no result: the shift is dropped with an informational
                    // exception row.
                    results.add(createException(ResManager.loadKDString("班次有剩余产能但是没有取得排产进展，转移至下一班次。", "ProductionScheduler_14", "mmc-pfcs-mservice-calcnode", new Object[]{})));
                    continue;
                }
                // 如果当前班次剩余产能为0，移除这个班次，继续尝试下一个班次
                if (currentShift.getRemainingCapacity().compareTo(BigDecimal.ZERO) <= 0) {
                    // 移除当前班次，继续尝试下一个班次
                    results.add(createException(ResManager.loadKDString("当前班次已无剩余产能，转移至下一班次。", "ProductionScheduler_15", "mmc-pfcs-mservice-calcnode", new Object[]{})));
                    remainingShifts.remove(0);
                    continue;
                }
                // 检查当前班次是否还能继续排产其他可排产订单
                boolean canContinueWithCurrentShift = false;
                // Keeps the shift if any open order, not only today's, needs no more than its
                // remaining capacity for one tact, or overtime is allowed.
                for (Order nextOrder : sortedOrders) {
                    if (nextOrder.getRemainingQty().compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    BigDecimal minCapacityRequired = nextOrder.getTactTime();
                    if (currentShift.getRemainingCapacity().compareTo(minCapacityRequired) >= 0
                            || planSchemeModel.getBeatTimeAddSchedu()) {
                        canContinueWithCurrentShift = true;
                        break;
                    }
                }
                if (!canContinueWithCurrentShift) {
                    remainingShifts.remove(0);
                }
                // 当前订单完成后更新当前物料
                if (actualQty.compareTo(BigDecimal.ZERO) <= 0) {
                    // A fully placed order sets the current material for the next order's
                    // changeover check.
                    currentMaterial = order.getMaterial();
                }
            }
        }
    }

    /**
     * One continuous span placed in one shift, in absolute milliseconds.
     */
    private static class ShiftTimeAllocation {
        Long shiftId;
        long startTime;
        long endTime;

        ShiftTimeAllocation(Long shiftId, long startTime, long endTime) {
            this.shiftId = shiftId;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }


    /**
     * Day-level placement: each order is cut into batch-sized chunks placed one after another
     * across the day's shifts, with date-level mutual exclusion and the changeover limit checked
     * per order. Example: 25 remaining with batch 10 gives chunks of 10, 10 and 5. An order stops
     * when pooled daily capacity is used up (unless overtime is allowed) or when an allocation
     * returns no used capacity.
     */
    private void processDateBasedScheduling(List<Order> finalOrdersForToday, List<MpsShiftModel> remainingShifts, MpsProductionLineModel line, Date scheduleDate, MpsWorkingCalendarModel dailyCalendarModel, List<LockedProductionPlan> dailyLockedPlans, long currentMaterial, int currentChangeovers, String changeLineType, List<Order> sortedOrders, List<ScheduleResult> results) {

        // 初始化每个班次的起始时间
        for (MpsShiftModel shift : remainingShifts) {
            List<TimeSegment> timeSegments = splitShiftByLockedPlans(shift, dailyLockedPlans, scheduleDate);
            if (timeSegments.isEmpty()) {
                continue;
            }
            for (TimeSegment segment : timeSegments) {
                Date segmentStartDate = new Date(segment.getStartTime());
                ShiftSegmentKey key = new ShiftSegmentKey(shift.getShiftId(), segment.getStartTime());
                shiftLastEndTimeMap.put(key, segmentStartDate);
                if (timeSegments.size() > 1) {
                    break;
                }
            }
        }
        // 计算当天总可用产能
        BigDecimal dailyTotalCapacity = calculateDailyAvailableCapacity(remainingShifts, dailyLockedPlans, scheduleDate);
        // Pooled capacity is free segment hours times utilization; chunk usage is summed against
        // it.
        BigDecimal capacityutilization = line.getCapacityutilization().divide(BigDecimal.valueOf(100));
        dailyTotalCapacity = dailyTotalCapacity.multiply(capacityutilization);
        int currentShiftIndex = 0;
        BigDecimal accumulatedCapacity = BigDecimal.ZERO;
        // 日期维度的排产逻辑
        for (Order order : finalOrdersForToday) {
            int orderCurrentShiftIndex = 0;
            long material = order.getMaterial();
            if (order.getRemainingQty().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // 批量管理 联动批量
            ScheduleResult batchScheduleResult = createBatchScheduleResult(order, line);
            if (null != batchScheduleResult) {
                results.add(batchScheduleResult);
            }
            // 检查日期维度互斥逻辑
            if (checkDateDimensionMutualExclusion(material, line.getMpsMutualModels(), scheduleDate, results)) {
                results.add(createException(ResManager.loadKDString("当前物料与已排产物料存在日期互斥规则冲突。", "ProductionScheduler_23", "mmc-pfcs-mservice-calcnode", new Object[]{})));
                continue;
            }
            // 是否允许超产
            boolean allowOvertime = planSchemeModel.getBeatTimeAddSchedu();
            // 检查换产次数限制
            boolean isFirstBatchOfMaterial = (0 != currentMaterial && order.getMaterial() != currentMaterial);
            // An order switching from a non-zero current material counts a changeover only when
            // the line has a limit.
            if (isFirstBatchOfMaterial && null != line.getChangeLineMaxNum()) {
                isChangeMaterial = Boolean.TRUE;
                int changeLineMaxNum = line.getChangeLineMaxNum();
                if (currentChangeovers + 1 > changeLineMaxNum) {
                    // Over the limit and not ignored, same-material orders in the lead-time window
                    // fill the capacity; the order then goes ahead without counting when such
                    // orders exist, and is skipped with an exception when none do. remainingShifts
                    // is non-empty here, since schedule skips days without shifts.
                    if (!planSchemeModel.getIgnoreChangeLineNum()) {
                        // 处理换产超限的时间范围优化
                        if (!handleMaxChangeoversWithRange(order, sortedOrders, scheduleDate, line,
                                remainingShifts, remainingShifts.get(0), changeLineType, results)) {
                            results.add(createException(ResManager.loadKDString("换产次数超限", "ProductionScheduler_1", "mmc-pfcs-mservice-calcnode", new Object[]{})));
                            continue;
                        }
                    } else {
                        // An ignored limit still counts the changeover.
                        currentChangeovers++;
                    }
                } else {
                    currentChangeovers++;
                }
            } else {
                isChangeMaterial = Boolean.FALSE;
            }
            line.setCurrentChangeLineNum(currentChangeovers);
            // 获取换产时间
            Boolean ignoreChangeLineLoss = planSchemeModel.getIgnoreChangeLineLoss();
            BigDecimal changeLossForFirstBatch = BigDecimal.ZERO;
            // Changeover loss applies only to the first chunk after a material switch.
            if (!ignoreChangeLineLoss && isFirstBatchOfMaterial) {
                changeLossForFirstBatch = getChangeTime(line, currentMaterial, material);
            }
            BigDecimal prepareTime = getPrepareTime(line, order);
            BigDecimal batchQty = order.getBatchQty();
            BigDecimal remainingQty = order.getRemainingQty();
            boolean isFirstBatch = true;
            while (remainingQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal currentBatchQty = remainingQty.min(batchQty);
                // Each chunk is a serialized deep copy carrying only its own quantity; the source
                // order tracks the total.
                Order batchOrder = (Order) SerializationUtils.clone(order);
                batchOrder.setRemainingQty(currentBatchQty);
                BigDecimal currentChangeLoss = isFirstBatch ? changeLossForFirstBatch : BigDecimal.ZERO;
                // After the first chunk, preparation stays zero for the rest of this order.
                prepareTime = isFirstBatch ? prepareTime : BigDecimal.ZERO;
                // 排产单批次订单
                BigDecimal remainingDailyCapacity = dailyTotalCapacity.subtract(accumulatedCapacity);
                // Without overtime no chunk starts once pooled capacity is gone.
                if (!allowOvertime && remainingDailyCapacity.compareTo(BigDecimal.ZERO) <= 0) {
                    break;
                }
                ScheduleResult result = allocateDateDimensionOrder(batchOrder, remainingShifts, orderCurrentShiftIndex, line, scheduleDate, dailyCalendarModel, currentChangeLoss, dailyLockedPlans, prepareTime);
                if (result == null) {
                    break;
                }
                results.add(result);
                // Line-level exceptions from allocateDateDimensionOrder carry no used capacity, so
                // the order stops here with the rest unplaced.
                if (null == result.getUsedCapacity()) {
                    break;
                }
                // Usage counts the required hours, not the clock span.
                accumulatedCapacity = accumulatedCapacity.add(result.getUsedCapacity());
                remainingQty = remainingQty.subtract(currentBatchQty);
                order.setRemainingQty(remainingQty); // 更新整体订单的剩余数量
                // 更新当前物料（只在第一个批次后更新）
                if (isFirstBatch) {
                    currentMaterial = order.getMaterial();
                }
                isFirstBatch = false;
            }
        }
    }


    /**
     * Free segment hours over all given shifts, ignoring remaining capacity and utilization.
     */
    private BigDecimal calculateDailyAvailableCapacity(List<MpsShiftModel> shifts, List<LockedProductionPlan> lockedPlans, Date scheduleDate) {
        BigDecimal totalCapacity = BigDecimal.ZERO;
        for (MpsShiftModel shift : shifts) {
            List<TimeSegment> availableSegments = splitShiftByLockedPlans(shift, lockedPlans, scheduleDate);
            for (TimeSegment segment : availableSegments) {
                if (segment.isValid()) {
                    totalCapacity = totalCapacity.add(segment.getDurationHours());
                }
            }
        }
        return totalCapacity;
    }

    /**
     * Like checkMutualExclusion, but a conflicting material in any shift of the same day counts.
     */
    private boolean checkDateDimensionMutualExclusion(Long materialId, List<MpsMutualModel> mpsMutualModels,
                                                      Date scheduleDate, List<ScheduleResult> results) {
        // 如果没有互斥模型配置，则直接返回false
        if (mpsMutualModels == null || mpsMutualModels.isEmpty()) {
            return false;
        }
        // 获取当前物料的所有互斥组
        Set<String> materialMutualGroups = new HashSet<>();
        for (MpsMutualModel mutualModel : mpsMutualModels) {
            if (materialId.equals(mutualModel.getMutualPro())) {
                materialMutualGroups.add(mutualModel.getMutualGroup());
            }
        }
        // 如果当前物料没有互斥组，则直接返回false
        if (materialMutualGroups.isEmpty()) {
            return false;
        }
        // 检查已排产的结果中是否有同一天的互斥物料
        for (ScheduleResult result : results) {
            // 只检查正常排产结果（没有异常的）
            if (result.getException() != null || result.getDetail()) {
                continue;
            }
            Order scheduledOrder = result.getOrder();
            Long scheduledMaterialId = scheduledOrder.getMaterial();
            Date scheduledDate = result.getScheduleDate();
            // 检查是否同一天
            if (!isSameDay(scheduleDate.getTime(), scheduledDate)) {
                continue;
            }
            // 检查已排产的物料是否与当前物料存在互斥
            for (MpsMutualModel mutualModel : mpsMutualModels) {
                if (scheduledMaterialId.equals(mutualModel.getMutualPro())) {
                    String mutualGroup = mutualModel.getMutualGroup();
                    if (materialMutualGroups.contains(mutualGroup)) {
                        // 存在互斥组，返回true表示有互斥
                        return true;
                    }
                }
            }
        }
        // 不存在互斥组，返回false
        return false;
    }


    /**
     * Hours one placement needs: for "C" lines the remaining quantity over the hourly rate (0 when
     * the rate is 0), otherwise one tact time whatever the quantity, since callers pass one batch;
     * losses are then added. Example: 10 units at 50 per hour plus 0.5 and 0.2 give 0.9 h; a beat
     * line with 0.5 h tact gives 1.2 h.
     */
    private BigDecimal calculateOrderRequiredCapacityForDate(Order order, MpsWorkingCalendarModel dailyCalendarModel, BigDecimal changeLoss
            , MpsProductionLineModel line, BigDecimal prepareTime) {
        String capacityType = line.getCapacityType();
        BigDecimal requiredCapacity = BigDecimal.ZERO;
        if ("C".equals(capacityType)) {
            // 日产型：总产能需求 = 订单剩余数量 / 每小时产能
            BigDecimal hourlyCapacity = calculateHourlyCapacity(order, dailyCalendarModel);

            if (hourlyCapacity.compareTo(BigDecimal.ZERO) > 0) {
                requiredCapacity = order.getRemainingQty().divide(hourlyCapacity, 10, RoundingMode.HALF_UP);
            }
        } else {
            // 速率型：产能需求 = 单个批次的生产时间（tactTime）
            BigDecimal tactTime = order.getTactTime(); // 每个批次需要的时间（小时）
            requiredCapacity = tactTime;
        }
        requiredCapacity = requiredCapacity.add(changeLoss).add(prepareTime);
        return requiredCapacity;
    }


    /**
     * Finds clock time for one chunk from startShiftIndex onward. Each free segment starts at its
     * later recorded end; usable hours are the segment's length times utilization, and the span
     * consumed is the used hours divided by utilization. Example: 08:00–12:00 at 80 % offers 3.2
     * h, so a 1.2 h chunk takes 1.5 clock hours, ending at 09:30, which becomes the next start.
     * Any requirement left after all shifts gives a line-level exception.
     */
    private ScheduleResult allocateDateDimensionOrder(Order order, List<MpsShiftModel> shifts, int startShiftIndex
            , MpsProductionLineModel line, Date scheduleDate, MpsWorkingCalendarModel dailyCalendarModel, BigDecimal changeLoss
            , List<LockedProductionPlan> lockedPlans, BigDecimal prepareTime) {
        BigDecimal capacityutilization = line.getCapacityutilization().divide(BigDecimal.valueOf(100));
        String capacityType = line.getCapacityType();
        // 计算订单的总产能需求
        BigDecimal totalRequiredCapacity = calculateOrderRequiredCapacityForDate(order, dailyCalendarModel, changeLoss, line, prepareTime);
        Date startTime = null;
        BigDecimal remainingCapacity = totalRequiredCapacity;
        Map<ShiftSegmentKey, Date> pendingEndTimes = new HashMap<>(16);
        List<ShiftTimeAllocation> allocations = new ArrayList<>();
        // 遍历所有班次直到完成订单
        for (int i = startShiftIndex; i < shifts.size() && remainingCapacity.compareTo(BigDecimal.ZERO) > 0; i++) {
            MpsShiftModel shift = shifts.get(i);
            // 获取班次的可用时间段
            List<TimeSegment> availableSegments = splitShiftByLockedPlans(shift, lockedPlans, scheduleDate);
            for (TimeSegment segment : availableSegments) {
                if (!segment.isValid() || remainingCapacity.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                ShiftSegmentKey key = new ShiftSegmentKey(shift.getShiftId(), segment.getStartTime());
                Date lastEndTime = shiftLastEndTimeMap.get(key);
                long segmentStartTime = segment.getStartTime();

                // A recorded end after the segment start pushes the start forward; a start at or
                // past the segment end skips the segment.
                if (lastEndTime != null && lastEndTime.getTime() > segmentStartTime) {
                    segmentStartTime = lastEndTime.getTime();
                }

                if (segmentStartTime >= segment.getEndTime()) {
                    continue;
                }

                // The start of the first span used becomes the chunk's start.
                if (startTime == null) {
                    startTime = new Date(segmentStartTime);
                }

                // 计算当前时间段可提供的产能
                BigDecimal segmentAvailableHours = new BigDecimal(segment.getEndTime() - segmentStartTime)
                        .divide(new BigDecimal(3600000), 10, RoundingMode.HALF_UP);
                segmentAvailableHours = segmentAvailableHours.multiply(capacityutilization);
                BigDecimal usedHours = segmentAvailableHours.min(remainingCapacity);

                if (usedHours.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal actualUsedHours = usedHours.divide(capacityutilization, 10, RoundingMode.HALF_UP);
                    // longValue drops sub-millisecond fractions.
                    long usedMillis = actualUsedHours.multiply(new BigDecimal(3600000)).longValue();
                    long actualEndTime = segmentStartTime + usedMillis;
                    allocations.add(new ShiftTimeAllocation(shift.getShiftId(), segmentStartTime, actualEndTime));
                    pendingEndTimes.put(key, new Date(actualEndTime));
                    remainingCapacity = remainingCapacity.subtract(usedHours);
                }
            }
        }
        if (remainingCapacity.compareTo(BigDecimal.ZERO) > 0) {
            return createException(ResManager.loadKDString("日期维度排产：当天产能不足。", "ProductionScheduler_19", "mmc-pfcs-mservice-calcnode", new Object[]{}));
        }
        shiftLastEndTimeMap.putAll(pendingEndTimes);
        Date endTime = calculateDateDimensionEndTime(allocations);
        Map<String, Date> dateMap = calculateProductionTimeByDate(order, startTime, endTime, totalRequiredCapacity, changeLoss, order.getCycle() == null ? BigDecimal.ZERO : order.getCycle(), "C".equals(capacityType), prepareTime);
        Long shiftIdForResult = null;
        if (!allocations.isEmpty()) {
            Set<Long> uniqueShiftIds = new HashSet<>(16);
            for (ShiftTimeAllocation allocation : allocations) {
                uniqueShiftIds.add(allocation.shiftId);
            }
            // A shift id is reported only when all spans fall in one shift; a chunk spanning
            // shifts gets null.
            if (uniqueShiftIds.size() == 1) {
                shiftIdForResult = allocations.get(0).shiftId;
            }
        }
        // The reported quantity is the chunk's own remaining quantity and used capacity is the
        // required hours.
        ScheduleResult result = createResult(order, order.getRemainingQty(), shiftIdForResult, totalRequiredCapacity,
                scheduleDate, dateMap.get(scheduleBegin), dateMap.get(scheduleEnd), line.getProductionlineid(), planSchemeModel.getBulkPro());
        line.setOrderEntryId(result.getOrder().getId());
        result.setUsedCapacity(totalRequiredCapacity);
        return result;
    }


    /**
     * End of the last span; with no spans it falls back to the current time.
     */
    private Date calculateDateDimensionEndTime(List<ShiftTimeAllocation> allocations) {
        if (allocations.isEmpty()) {
            return new Date();
        }
        ShiftTimeAllocation lastAllocation = allocations.get(allocations.size() - 1);
        return new Date(lastAllocation.endTime);
    }


    /**
     * Start is the first span start plus changeover (only when isChangeMaterial) and preparation;
     * end is the last span end, moved back one tact and forward by the cycle for beat lines.
     * Example: last end 09:30, tact 0.5 h and cycle 2 h give 11:00. Expects a non-null cycle.
     */
    private static Map<String, Date> calculateProductionTimeByDate(Order order, Date startDate, Date endDate, BigDecimal usedCapacity, BigDecimal changeLoss, BigDecimal cycle,
                                                                   Boolean isDayilyProduct, BigDecimal prepareTime) {
        // 1小时 = 3600000毫秒
        BigDecimal millisecondsPerHour = new BigDecimal(3600 * 1000);
        BigDecimal tactTime = order.getTactTime(); // 每个批次的时间
        prepareTime = prepareTime.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
        tactTime = tactTime.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
        cycle = cycle.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
        long startTime = startDate.getTime();
        if (isChangeMaterial) {
            changeLoss = changeLoss.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
            startTime = startTime + changeLoss.longValueExact();
        }
        // 添加准备时间
        startTime = startTime + prepareTime.longValueExact();
        long endTime;
        if (isDayilyProduct) {
            endTime = endDate.getTime();
        } else {
            endTime = endDate.getTime() - tactTime.longValueExact() + cycle.longValueExact();
        }
        Map<String, Date> result = new HashMap<>();
        result.put(scheduleBegin, new Date(startTime));
        result.put(scheduleEnd, new Date(endTime));
        return result;
    }


    /**
     * Like checkDateDimensionMutualExclusion, but any clean result dated within planDys days from
     * scheduleDate counts; the period path passes the first horizon date.
     */
    private boolean checkPeriodDimensionMutualExclusion(Long materialId, List<MpsMutualModel> mpsMutualModels,
                                                        Date scheduleDate, List<ScheduleResult> results) {
        // 如果没有互斥模型配置，则直接返回false
        if (mpsMutualModels == null || mpsMutualModels.isEmpty()) {
            return false;
        }
        // 获取当前物料的所有互斥组
        Set<String> materialMutualGroups = new HashSet<>();
        for (MpsMutualModel mutualModel : mpsMutualModels) {
            if (materialId.equals(mutualModel.getMutualPro())) {
                materialMutualGroups.add(mutualModel.getMutualGroup());
            }
        }
        // 如果当前物料没有互斥组，则直接返回false
        if (materialMutualGroups.isEmpty()) {
            return false;
        }
        // 检查已排产的结果中是否有同一周期内的互斥物料
        int periodDays = planSchemeModel.getPlanDys();
        for (ScheduleResult result : results) {
            // 只检查正常排产结果（没有异常的）
            if (result.getException() != null || result.getDetail()) {
                continue;
            }
            Order scheduledOrder = result.getOrder();
            Long scheduledMaterialId = scheduledOrder.getMaterial();
            Date scheduledDate = result.getScheduleDate();
            // 检查是否在同一周期内
            boolean inSamePeriod = false;
            // Day-by-day comparison across the window.
            for (int day = 0; day < periodDays; day++) {
                Date periodDate = getNextDay(scheduleDate, day);
                if (isSameDay(scheduledDate.getTime(), periodDate)) {
                    inSamePeriod = true;
                    break;
                }
            }
            if (!inSamePeriod) {
                continue;
            }
            // 检查已排产的物料是否与当前物料存在互斥
            for (MpsMutualModel mutualModel : mpsMutualModels) {
                if (scheduledMaterialId.equals(mutualModel.getMutualPro())) {
                    String mutualGroup = mutualModel.getMutualGroup();
                    if (materialMutualGroups.contains(mutualGroup)) {
                        // 存在互斥组，返回true表示有互斥
                        return true;
                    }
                }
            }
        }
        // 不存在互斥组，返回false
        return false;
    }


    /**
     * Same calculation as the date path.
     */
    private BigDecimal calculateOrderRequiredCapacityForPeriod(Order order, MpsWorkingCalendarModel dailyCalendarModel, BigDecimal changeLoss
            , MpsProductionLineModel line, BigDecimal prePareTime) {
        // 使用与日期维度相同的逻辑计算产能需求
        return calculateOrderRequiredCapacityForDate(order, dailyCalendarModel, changeLoss, line, prePareTime);
    }


    /**
     * Same as calculateDateDimensionEndTime.
     */
    private Date calculatePeriodDimensionEndTime(List<ShiftTimeAllocation> allocations) {
        if (allocations.isEmpty()) {
            return new Date();
        }
        ShiftTimeAllocation lastAllocation = allocations.get(allocations.size() - 1);
        return new Date(lastAllocation.endTime);
    }


    /**
     * Like calculateProductionTimeByDate but also returns the last span end as batch end, which
     * allocatePeriodCapacityNew writes back for the final span.
     */
    private static Map<String, Date> calculateProductionTimeByPeriod(Order order, Date startDate, Date endDate, BigDecimal usedCapacity, BigDecimal changeLoss, BigDecimal cycle,
                                                                     Boolean isDayilyProduct, BigDecimal prePareTime) {
        // 1小时 = 3600000毫秒
        BigDecimal millisecondsPerHour = new BigDecimal(3600 * 1000);
        BigDecimal tactTime = order.getTactTime(); // 每个批次的时间
        BigDecimal prepareTime = prePareTime.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
        tactTime = tactTime.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
        cycle = cycle.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
        long startTime = startDate.getTime();
        if (isChangeMaterial) {
            changeLoss = changeLoss.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
            startTime = startTime + changeLoss.longValueExact();
        }
        // 添加准备时间
        startTime = startTime + prepareTime.longValueExact();
        long endTime;
        if (isDayilyProduct) {
            endTime = endDate.getTime();
        } else {
            endTime = endDate.getTime() - tactTime.longValueExact() + cycle.longValueExact();
        }
        long batchEndTime = endDate.getTime();
        Map<String, Date> result = new HashMap<>();
        result.put(scheduleBegin, new Date(startTime));
        result.put(scheduleEnd, new Date(endTime));
        result.put(scheduleBatchEnd, new Date(batchEndTime));
        return result;
    }

    /**
     * Period placement over the whole horizon. Every free segment of every shift on working days
     * with a calendar goes into one list in date, shift and segment order, each recorded with its
     * start as last end. Orders are taken in sorted order without demand-date filtering, cut into
     * batch-sized chunks and placed from the first segment onward, with recorded ends pushing each
     * chunk past earlier ones. The changeover count starts from the line's stored count and the
     * current material from none, so the first order never counts a changeover.
     */
    private void processPeriodBasedSchedulingNew(MpsProductionLineModel line, List<Order> sortedOrders
            , Date[] scheduleDates, List<ScheduleResult> results) {
        // Fresh last-end times and counters for the period run.
        shiftLastEndTimeMap.clear();
        shiftChangeoverCount.clear();
        // 1. 构建周期内的完整班次列表
        List<PeriodShiftInfo> periodShifts = new ArrayList<>();
        BigDecimal periodTotalCapacity = BigDecimal.ZERO;
        for (Date scheduleDate : scheduleDates) {
            MpsWorkingCalendarModel dailyCalendar = getDailyCalendarModel(line, scheduleDate);
            if (dailyCalendar == null || !dailyCalendar.getWorkDay()) {
                continue;
            }
            List<MpsShiftModel> dailyShifts = dailyCalendar.getShiftModels();
            List<LockedProductionPlan> dailyLockedPlans = getLockedPlansForLineAndDate(line.getProductionlineid(), scheduleDate);
            for (MpsShiftModel shift : dailyShifts) {
                List<TimeSegment> segments = splitShiftByLockedPlans(shift, dailyLockedPlans, scheduleDate);
                for (TimeSegment segment : segments) {
                    if (segment.isValid()) {
                        PeriodShiftInfo shiftInfo = new PeriodShiftInfo();
                        shiftInfo.shift = shift;
                        shiftInfo.scheduleDate = scheduleDate;
                        shiftInfo.calendar = dailyCalendar;
                        shiftInfo.segment = segment;
                        shiftInfo.availableCapacity = segment.getDurationHours();
                        periodShifts.add(shiftInfo);
                        periodTotalCapacity = periodTotalCapacity.add(shiftInfo.availableCapacity);
                        // 初始化班次结束时间记录
                        ShiftSegmentKey key = new ShiftSegmentKey(shift.getShiftId(), segment.getStartTime());
                        shiftLastEndTimeMap.put(key, new Date(segment.getStartTime()));
                    }
                }
            }
        }
        if (periodShifts.isEmpty()) {
            results.add(createException(ResManager.loadKDString("周期内无可用班次", "ProductionScheduler_PeriodNoShift", "mmc-pfcs-mservice-calcnode", new Object[]{})));
            return;
        }
        // Pooled horizon capacity after utilization.
        BigDecimal capacityUtilization = line.getCapacityutilization().divide(BigDecimal.valueOf(100));
        periodTotalCapacity = periodTotalCapacity.multiply(capacityUtilization);
        // 2. 按优先级顺序排产订单
        long currentMaterial = 0;
        int currentChangeovers = line.getCurrentChangeLineNum();
        String changeLineType = line.getChangeLineType();
        int currentShiftIndex = 0;
        BigDecimal accumulatedCapacity = BigDecimal.ZERO;
        for (Order order : sortedOrders) {
            if (order.getRemainingQty().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            ScheduleResult batchScheduleResult = createBatchScheduleResult(order, line);
            if (batchScheduleResult != null) {
                results.add(batchScheduleResult);
            }
            // 检查周期维度互斥规则
            if (checkPeriodDimensionMutualExclusion(order.getMaterial(), line.getMpsMutualModels(), scheduleDates[0], results)) {
                results.add(createException(ResManager.loadKDString("当前物料与已排产物料存在周期互斥规则冲突。", "ProductionScheduler_17", "mmc-pfcs-mservice-calcnode", new Object[]{})));
                continue;
            }
            boolean isFirstBatchOfMaterial = (0 != currentMaterial && order.getMaterial() != currentMaterial);
            if (isFirstBatchOfMaterial && line.getChangeLineMaxNum() != null) {
                isChangeMaterial = Boolean.TRUE;
                int changeLineMaxNum = line.getChangeLineMaxNum();
                if (currentChangeovers + 1 > changeLineMaxNum) {
                    // Over the limit without ignore: an exception and the order is skipped; no
                    // same-material fill is tried on this path.
                    if (!planSchemeModel.getIgnoreChangeLineNum()) {
                        results.add(createException(ResManager.loadKDString("换产次数超限", "ProductionScheduler_1", "mmc-pfcs-mservice-calcnode", new Object[]{})));
                        continue;
                    } else {
                        currentChangeovers++;
                    }
                } else {
                    currentChangeovers++;
                }
            } else {
                isChangeMaterial = Boolean.FALSE;
            }
            line.setCurrentChangeLineNum(currentChangeovers);
            BigDecimal changeLoss = BigDecimal.ZERO;
            if (!planSchemeModel.getIgnoreChangeLineLoss() && isFirstBatchOfMaterial) {
                changeLoss = getChangeTime(line, currentMaterial, order.getMaterial());

            }
            BigDecimal prepareTime = getPrepareTime(line, order);
            BigDecimal batchQty = order.getBatchQty();
            BigDecimal remainingQty = order.getRemainingQty();
            boolean isFirstBatch = true;
            // 3. 逐批次排产（跨班次连续）
            while (remainingQty.compareTo(BigDecimal.ZERO) > 0) {
                // Same chunking as the date path; the first chunk carries changeover loss and
                // preparation.
                BigDecimal currentBatchQty = remainingQty.min(batchQty);
                Order batchOrder = (Order) SerializationUtils.clone(order);
                batchOrder.setRemainingQty(currentBatchQty);
                BigDecimal currentChangeLoss = isFirstBatch ? changeLoss : BigDecimal.ZERO;
                prepareTime = isFirstBatch ? prepareTime : BigDecimal.ZERO;
                // 分配产能（跨班次）
                ScheduleResult result = allocatePeriodCapacityNew(batchOrder, periodShifts, currentShiftIndex, line, currentChangeLoss, periodTotalCapacity, accumulatedCapacity, prepareTime);
                if (result == null) {
                    break;
                }
                results.add(result);
                // Exception results from allocatePeriodCapacityNew have no used capacity, so the
                // order stops with the rest unplaced.
                if (null == result.getUsedCapacity()) {
                    break;
                }
                accumulatedCapacity = accumulatedCapacity.add(result.getUsedCapacity());
                remainingQty = remainingQty.subtract(currentBatchQty);
                order.setRemainingQty(remainingQty);
                if (isFirstBatch) {
                    currentMaterial = order.getMaterial();
                }
                isFirstBatch = false;
            }
        }
    }

    /**
     * One free segment of one shift on one day, with its calendar and hours; availableCapacity is
     * summed once and not reduced as spans are used.
     */
    private static class PeriodShiftInfo {
        MpsShiftModel shift;
        Date scheduleDate;
        MpsWorkingCalendarModel calendar;
        TimeSegment segment;
        BigDecimal availableCapacity;
    }

    /**
     * Places one chunk across period segments. Required hours use the calendar of the first
     * segment in the list, so a "C" line's hourly rate comes from that day. Without overtime, a
     * requirement above the pooled capacity left returns an order exception at once.
     */
    private ScheduleResult allocatePeriodCapacityNew(Order order, List<PeriodShiftInfo> periodShifts, int startIndex, MpsProductionLineModel line, BigDecimal changeLoss, BigDecimal periodTotalCapacity, BigDecimal accumulatedCapacity, BigDecimal prePareTime) {
        // 计算订单的产能需求（使用第一个可用班次的日历来计算）
        BigDecimal requiredCapacity = calculateOrderRequiredCapacityForPeriod(order, periodShifts.get(0).calendar, changeLoss, line, prePareTime);
        String capacityType = line.getCapacityType();
        // 检查周期总产能是否足够
        BigDecimal remainingPeriodCapacity = periodTotalCapacity.subtract(accumulatedCapacity);
        if (remainingPeriodCapacity.compareTo(requiredCapacity) < 0 && !planSchemeModel.getBeatTimeAddSchedu()) {
            return createExceptionResult(order, ResManager.loadKDString("周期内产能不足", "ProductionScheduler_23", "mmc-pfcs-mservice-calcnode", new Object[]{}), periodShifts.get(0).scheduleDate, line.getProductionlineid());
        }
        List<ShiftTimeAllocation> allocations = new ArrayList<>();
        BigDecimal remainingCapacity = requiredCapacity;
        Date startTime = null;
        for (int i = startIndex; i < periodShifts.size() && remainingCapacity.compareTo(BigDecimal.ZERO) > 0; i++) {
            PeriodShiftInfo shiftInfo = periodShifts.get(i);
            TimeSegment segment = shiftInfo.segment;
            ShiftSegmentKey key = new ShiftSegmentKey(shiftInfo.shift.getShiftId(), segment.getStartTime());
            Date lastEndTime = shiftLastEndTimeMap.get(key);
            // Start is the recorded end, which was seeded with the segment start.
            long actualStartTime = (lastEndTime != null) ? lastEndTime.getTime() : segment.getStartTime();
            if (actualStartTime < segment.getEndTime()) {
                // Usable milliseconds after utilization; the used part is converted back to clock
                // time for the recorded span. Example: 10:00–16:00 at 80 % gives 4.8 h usable, so a
                // 1.2 h chunk records 10:00–11:30.
                BigDecimal availableMillis = new BigDecimal(segment.getEndTime() - actualStartTime);
                BigDecimal capacityUtilization = line.getCapacityutilization().divide(BigDecimal.valueOf(100));
                availableMillis = availableMillis.multiply(capacityUtilization);
                if (availableMillis.compareTo(BigDecimal.ZERO) > 0) {
                    if (startTime == null) {
                        startTime = new Date(actualStartTime);
                    }
                    // 计算使用时长
                    BigDecimal usedHours = availableMillis.min(remainingCapacity.multiply(new BigDecimal(3600000)));
                    long actualEndTime = Math.min(actualStartTime + usedHours.divide(capacityUtilization, 0, RoundingMode.HALF_UP).longValue(), segment.getEndTime());
                    // Milliseconds back to hours before subtracting from the requirement.
                    usedHours = usedHours.divide(new BigDecimal(3600000), 10, RoundingMode.HALF_UP);
                    allocations.add(new ShiftTimeAllocation(shiftInfo.shift.getShiftId(), actualStartTime, actualEndTime));
                    shiftLastEndTimeMap.put(key, new Date(actualEndTime));
                    remainingCapacity = remainingCapacity.subtract(usedHours);
                }
            }
        }
        // Not enough segment time left: an order exception dated at the start day of the first
        // span, or at the first segment's date.
        if (remainingCapacity.compareTo(BigDecimal.ZERO) > 0) {
            Date exceptionDate = (startTime != null) ? getStartOfDay(startTime) : periodShifts.get(0).scheduleDate;
            return createExceptionResult(order, ResManager.loadKDString("周期内产能不足", "ProductionScheduler_23", "mmc-pfcs-mservice-calcnode", new Object[]{}), exceptionDate, line.getProductionlineid());
        }
        Date endTime = calculatePeriodDimensionEndTime(allocations);
        // Times are computed from the first span start and the last span end.
        Map<String, Date> dateMap = calculateProductionTimeByPeriod(order, startTime, endTime, requiredCapacity, changeLoss, order.getCycle() == null ? BigDecimal.ZERO : order.getCycle(), capacityType.equals("C") ? true : false, prePareTime);
        Long shiftIdForResult = null;
        if (!allocations.isEmpty()) {
            Set<Long> uniqueShiftIds = new HashSet<>(16);
            for (ShiftTimeAllocation allocation : allocations) {
                uniqueShiftIds.add(allocation.shiftId);
            }
            if (uniqueShiftIds.size() == 1) {
                shiftIdForResult = allocations.get(0).shiftId;
            }
        }
        // The result date is midnight of the chunk's start, which may be any day in the horizon.
        Date actualScheduleDate = (startTime != null) ? getStartOfDay(startTime) : periodShifts.get(0).scheduleDate;
        ScheduleResult result = createResult(order, order.getRemainingQty(), shiftIdForResult, requiredCapacity
                , actualScheduleDate, dateMap.get(scheduleBegin), dateMap.get(scheduleEnd), line.getProductionlineid()
                , planSchemeModel.getBulkPro());
        result.setUsedCapacity(requiredCapacity);
        line.setOrderEntryId(result.getOrder().getId());
        if (!allocations.isEmpty()) {
            ShiftTimeAllocation lastAllocation = allocations.get(allocations.size() - 1);
            ShiftSegmentKey key = new ShiftSegmentKey(lastAllocation.shiftId, lastAllocation.startTime);
            // Rewrites the last span's recorded end with the batch end, which equals that span's
            // end.
            shiftLastEndTimeMap.put(key, dateMap.get(scheduleBatchEnd));
        }
        return result;
    }

    /**
     * Preparation time in hours for the order, or 0 when the line's last placed order entry id
     * equals this order's id, so consecutive placements of one order pay preparation once.
     */
    private BigDecimal getPrepareTime(MpsProductionLineModel line, Order order) {
        // 同一订单行连续排产时不再计算准备时间
        long lineOrderEntryId = line.getOrderEntryId();
        long orderEntryId = order.getId();
        BigDecimal prepareTime;
        if (orderEntryId == lineOrderEntryId) {
            prepareTime = BigDecimal.ZERO;
        } else {
            prepareTime = order.getPrepareTime();
        }
        return prepareTime;
    }
}
