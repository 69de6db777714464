/*
 * Builds the scheduling line resources from capacity rules and production calendars, then attaches
 * work that is already scheduled. getResources groups rules and calendars by production line id
 * and calls create for each line, which builds units through calcProdUnit and shifts through
 * calcShifts and getShift. It then calls updateInfo, which fills line attributes from
 * pfcs_prolineruledef with one batched query. getOccupiedCapacityMap takes the lines that
 * getResources returned, loads plans from pfcs_schedulplan_s and links each plan to its line and
 * unit. createOrgId is written by getResources and read by create, so calling create on its own
 * first stamps zero.
 */
package kd.mmc.pfcs.service.scheduling.task.node;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.common.model.po.ProductionCalendar;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.model.po.ProductionRule;
import kd.mmc.pfcs.common.model.po.ProductionShift;
import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;
import kd.mmc.pfcs.service.scheduling.model.Shift;
import kd.mmc.pfcs.service.scheduling.model.capacity.OccupiedCapacity;
import kd.mmc.pfcs.service.scheduling.model.resource.AuxProductionMold;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;

/**
 * description: 初始化产线资源
 */
public class CreateResources {

    /**
     * Holds the creating org id of the most recent getResources call and is copied into every line
     * that create builds; it is instance state shared across calls.
     */
    private long createOrgId;

    /**
     * 创建产线
     *
     * @param schedulingConfig 排产参数
     * @param rule             产能规则
     */
    public List<ProductionLine> getResources(SchedulingParamConfig schedulingConfig, ProductionCapacityRule rule) {

        createOrgId = schedulingConfig.getCreateOrgId();

        // 先排产线
        List<ProductionRule> ruleList = rule.getRuleList();
        List<ProductionCalendar> calendarList = rule.getCalendarList();
        // Only line ids that have rules produce a ProductionLine; calendar groups for line ids
        // with no rule are never read.
        Map<Long, List<ProductionRule>> groupLine = ruleList.stream().collect(Collectors.groupingBy(ProductionRule::getRuleProductLine));
        Map<Long, List<ProductionCalendar>> groupCalendar = calendarList.stream().collect(Collectors.groupingBy(ProductionCalendar::getCalendarproductline));

        List<ProductionLine> resources = new ArrayList<>(10);

        for (Map.Entry<Long, List<ProductionRule>> ruleEntry : groupLine.entrySet()) {
            Long lineId = ruleEntry.getKey();
            List<ProductionRule> rules = ruleEntry.getValue();

            // This is null when the line has no calendar rows, so create then yields no shifts and
            // a daily capacity of zero.
            List<ProductionCalendar> calendars = groupCalendar.get(lineId);

            // create returns null only for an empty rule list, which groupingBy never produces, so
            // every added element is non-null.
            ProductionLine productionLine = create(rules, calendars, schedulingConfig);
            resources.add(productionLine);
        }

        // Runs after every line is built so that one query covers all basedata ids.
        updateInfo(resources);

        return resources;
    }

    /**
     * Expects the lines from getResources; it sets each matched line's occupieds as a side effect
     * and also returns every kept plan grouped by line id.
     */
    public Map<Long, List<OccupiedCapacity>> getOccupiedCapacityMap(SchedulingParamConfig schedulingConfig,
                                                                    List<ProductionLine> resources) {
        // 1、已排计划
        Set<Long> moldIds = new HashSet<>(16);
        StringBuilder sb = new StringBuilder(16);//临时变量
        Map<Long, ProductionLine> productionLineMap = new HashMap<>(16);
        Map<Long, Map<String, ProductionUnit>> lineToUnitMap = new HashMap<>(16);

        for (ProductionLine resource : resources) {
            long productionLineId = resource.getProductionlineid();

            Map<String, ProductionUnit> productionUnitMap
                    = lineToUnitMap.computeIfAbsent(productionLineId, k -> new HashMap<>(16));

            productionLineMap.put(productionLineId, resource);

            for (ProductionUnit productionUnit : resource.getProdUnit()) {
                // 物料_单位_模具ID1_模具ID2_，......
                sb.setLength(0);
                // The key is material, then unit, then each mold id in iteration order, joined by
                // '_', for example material 100, unit 7 and molds 5 and 9 give "100_7_5_9". A plan
                // key holds at most one mold, so only units with zero or one mold can be matched
                // later.
                sb.append(productionUnit.getPronumid()).append('_').append(productionUnit.getBaseunit());

                for (Resource mold : productionUnit.getAuxResource()) {
                    moldIds.add(mold.getId());
                    if (sb.length() != 0) {
                        sb.append('_');
                    }
                    sb.append(mold.getId());
                }
                productionUnitMap.put(sb.toString(), productionUnit);
            }
        }

        // 产线ID，占用产能
        Map<Long, List<OccupiedCapacity>> occupiedCapacityMap = new HashMap<>(16);

        // The window is half-open: plans dated on the start date are included and plans dated on
        // the end date are excluded.
        QFilter qFilter = new QFilter("scheduledate", ">=", schedulingConfig.getStartDate());
        qFilter.and(new QFilter("scheduledate", "<", schedulingConfig.getEndDate()));
        DynamicObjectCollection planColl = QueryServiceHelper.query("pfcs_schedulplan_s",
                "materiel, starttime, endtime, scheduleline, scheduleqty,unit, resource", new QFilter[]{qFilter});

        for (DynamicObject schedulePlan : planColl) {
            long productionLineId = schedulePlan.getLong("scheduleline");

            ProductionLine productionLine = productionLineMap.get(productionLineId);
            long moldId = schedulePlan.getLong("resource");
            // A plan is kept if its line was selected or if its mold is used by any selected unit.
            // A plan from another line that shares a mold is therefore returned in the map but
            // attached to no line.
            if (productionLine == null && !moldIds.contains(moldId)) {
                // 该产线不在选定列表，且模具也不在相关列表
                continue;
            }

            OccupiedCapacity occupiedCapacity = new OccupiedCapacity();

            long materialId = schedulePlan.getLong("materiel");
            occupiedCapacity.setMaterialId(materialId);
            occupiedCapacity.setProductionLineId(schedulePlan.getLong("scheduleline"));
            occupiedCapacity.setScheduledQty(schedulePlan.getBigDecimal("scheduleqty"));

            long unitId = schedulePlan.getLong("unit");
            occupiedCapacity.setUnitId(unitId);

            Date startTime = schedulePlan.getDate("starttime");
            Date endTime = schedulePlan.getDate("endtime");
            // If the start is after the end, the end is moved forward one calendar day; for
            // example a start of 22:00 and an end of 06:00 on the same date become an end of 06:00
            // the next day.
            if (startTime != null && endTime != null && startTime.after(endTime)) {
                // 结束时间
                Calendar cal = Calendar.getInstance();
                cal.setTime(endTime);
                cal.add(Calendar.DATE, 1);
                endTime = cal.getTime();
            }

            occupiedCapacity.setStartTime(startTime);
            occupiedCapacity.setEndTime(endTime);

            // 是否使用模具
            long resourceId = schedulePlan.getLong("resource");

            List<Resource> molds = new ArrayList<>(1);

            sb.setLength(0);
            sb.append(materialId).append('_').append(unitId);
            // A resource id of 0 means the plan uses no mold, so the key stays material_unit and
            // the mold list stays empty.
            if (resourceId != 0L) {
                sb.append('_').append(resourceId);
                molds.add(new AuxProductionMold(resourceId, "pfcs_scheduleresource"));
            }

            occupiedCapacity.setResources(molds);

            // The unit stays unset when the line was not selected or no unit has the same
            // material, unit and mold key.
            Map<String, ProductionUnit> productionUnitMap = lineToUnitMap.get(productionLineId);
            if (productionUnitMap != null) {
                ProductionUnit productionUnit = productionUnitMap.get(sb.toString());
                occupiedCapacity.setProductionUnit(productionUnit);
            }

            occupiedCapacityMap.computeIfAbsent(productionLineId, k -> new ArrayList<>(10)).add(occupiedCapacity);
        }

        for (Map.Entry<Long, List<OccupiedCapacity>> entry : occupiedCapacityMap.entrySet()) {
            ProductionLine productionLine = productionLineMap.get(entry.getKey());
            if (productionLine != null) {
                // Replaces the line's occupied set with this line's plans; lines that have no plan
                // in the window keep their previous value.
                productionLine.setOccupieds(new HashSet<>(entry.getValue()));
            }
        }

        return occupiedCapacityMap;
    }


    /**
     * 更新产线信息
     */
    private void updateInfo(List<ProductionLine> resources) {
        // Duplicate basedata ids are removed before they go into the "in" filter.
        List<Long> ids = resources.stream().map(ProductionLine::getBasedataId).distinct().collect(Collectors.toList());
        Map<Long, ProductionLineDefInfo> prolineruleRelInfo = new HashMap<>(16);
        try (DataSet prolineruledef = QueryServiceHelper.queryDataSet(
                "produlinedefEntryentity",
                "pfcs_prolineruledef",
                "id,auditortime,productrule,prochangerules,mutexrules,exchangeresource,proutiliz,demandlevel,prolinenum.number",
                new QFilter[]{new QFilter("id", "in", ids)}, null)) {

            // A later row with the same id overwrites the earlier entry in the map, so the last
            // row read wins.
            for (Row row : prolineruledef) {
                // choose last record
                Long id = row.getLong("id");
                ProductionLineDefInfo info = new ProductionLineDefInfo();
                info.id = id;
                info.changelineid = row.getLong("prochangerules");
                info.mutexrules = row.getLong("mutexrules");
                info.changeResourceId = row.getLong("exchangeresource");
                info.demandpriority = row.getLong("demandlevel");
                info.schedutype = row.getString("productrule");
                info.productionLineiNumber = row.getString("prolinenum.number");
                info.auditTime = row.getDate("auditortime");
                info.proutiliz = row.getBigDecimal("proutiliz");
                prolineruleRelInfo.put(id, info);
            }
        }

        for (ProductionLine productionLine : resources) {
            ProductionLineDefInfo info = prolineruleRelInfo.get(productionLine.getBasedataId());
            // Lines with no matching row keep the values create set, including a utilization of
            // zero.
            if (info != null) {
                productionLine.setProductionLineiNumber(info.productionLineiNumber);
                productionLine.setChangelineid(info.changelineid);
                productionLine.setMutualid(info.mutexrules);
                productionLine.setChangeResourceId(info.changeResourceId);
                productionLine.setSchedutype(info.schedutype);
                productionLine.setDemandpriority(info.demandpriority);
                productionLine.setAuditTime(info.auditTime);
                productionLine.setProductionutilization(info.proutiliz);
            }
        }
    }

    // produlinedef EntryEntity
    class ProductionLineDefInfo {
        Long id;
        Long changelineid;
        Long mutexrules;
        Long changeResourceId;
        Long demandpriority;
        String schedutype;
        String productionLineiNumber;
        Date auditTime;
        BigDecimal proutiliz;
    }

    /**
     * 创建产线
     *
     * @param rules          产线规则
     * @param calendars      生产班次日历
     */
    public ProductionLine create(List<ProductionRule> rules, List<ProductionCalendar> calendars, SchedulingParamConfig schedulingConfig) {
        // A null or empty rule list yields null instead of a line.
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        // Line-level fields are read from the first rule only, so every rule in the group is
        // expected to share them.
        ProductionRule productionRule = rules.get(0);

        //任意选一条rule，包含产线属性
        ProductionLine productionLine = new ProductionLine(productionRule.getRuleDataId(), "produlinedefEntryentity");
        productionLine.setBasedataId(productionRule.getRuleDataId());
        productionLine.setCreatorgid(createOrgId);
        productionLine.setProductionlineid(productionRule.getRuleProductLine());

        // 填充产线形式
        Set<ProductionUnit> productionUnitSet = calcProdUnit(rules);
        productionLine.setProdUnit(productionUnitSet);

        // 填充班次
        List<Shift> shifts = calcShifts(calendars, schedulingConfig);
        productionLine.setShifts(shifts);

        productionLine.setCapacityType(productionRule.getCapacityType());
        // This placeholder zero is overwritten by updateInfo when a definition row matches the
        // line's basedata id.
        productionLine.setProductionutilization(new BigDecimal(0));

        BigDecimal lineCapacity = BigDecimal.ZERO;
        // Daily capacity is the sum of the time numbers of the first calendar entry's shifts,
        // whether or not that day is a work day or locked; for example shifts of 8 and 4 give
        // 12.0.
        if (calendars != null && !calendars.isEmpty()) {
            List<ProductionShift> firstShifts = calendars.get(0).getShiftList();
            if (firstShifts != null) {
                lineCapacity = firstShifts.stream()
                        .map(ProductionShift::getTimeNum)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }
        }

        productionLine.setCapacityByDay(lineCapacity.doubleValue());

        return productionLine;
    }

    /**
     * 计算产线下可生产的形式
     */
    private Set<ProductionUnit> calcProdUnit(List<ProductionRule> rules) {
        Set<ProductionUnit> productionUnitSet = new HashSet<>(16);

        for (ProductionRule rule : rules) {
            ProductionUnit productionUnit = new ProductionUnit(rule.getRuleEntryId(), "produnitEntryentity");
            productionUnit.setProductionLineId(rule.getRuleProductLine());
            productionUnit.setRowid(rule.getRuleDataId());
            productionUnit.setProtype(rule.getRuleProductType());  //生产类别
            productionUnit.setPronumid(rule.getRuleProduct());
            productionUnit.setBeat(rule.getBeat());
            productionUnit.setBeattime(rule.getBeatTime());
            productionUnit.setTimeunit(rule.getTimeunit());
            productionUnit.setProperiod(rule.getProductPeriod());
            productionUnit.setPeriodunit(rule.getPeriodUnit());
            productionUnit.setDayoutput(rule.getDayoutput());
            productionUnit.setBaseunit(rule.getProductUnit());
            productionUnit.setPropreparhours(rule.getProductPrepareHours());
            productionUnit.setWorkhourunit(rule.getWorkHourUnit());
            productionUnit.setEffectPeriodStartDate(rule.getEffectPeriodStartDate());
            productionUnit.setEffectPeriodEndDate(rule.getEffectPeriodEndDate());
            Integer priority = rule.getProductLinePriority();
            // A priority of 0 is replaced by Integer.MAX_VALUE, so every non-zero priority
            // compares lower than it.
            productionUnit.setProlineprio(priority == 0 ? Integer.MAX_VALUE : priority);

            List<Long> resourceList = rule.getResourceList();
            List<Resource> AuxResource = new ArrayList<>(16);
            if (resourceList != null && !resourceList.isEmpty()) {
                for (Long id : resourceList)
                {
                    AuxProductionMold mold = new AuxProductionMold(id, "pfcs_scheduleresource");
                    AuxResource.add(mold);
                }
            }

            productionUnit.setAuxResource(AuxResource);

            // A beat time in unit "B" is divided by 60 and one in "C" by 3600, while "A" and any
            // other code stay as given. Capacity is then 1 / beat, so a beat of 30 in "B" becomes
            // 0.5 and gives a capacity of 2.0.
            String timeunit = productionUnit.getTimeunit();
            BigDecimal beatTime = rule.getBeatTime();
            if (beatTime != null && beatTime.compareTo(BigDecimal.ZERO) > 0) {
                if (!"A".equals(timeunit)) {
                    if ("B".equals(timeunit)) {
                        beatTime = beatTime.divide(BigDecimal.valueOf(60), 10, RoundingMode.HALF_UP);
                    } else if ("C".equals(timeunit)) {
                        beatTime = beatTime.divide(BigDecimal.valueOf(3600), 10, RoundingMode.HALF_UP);
                    }
                }
                productionUnit.setCapacity(
                        BigDecimal.ONE.divide(beatTime, 10, RoundingMode.HALF_UP).doubleValue());
            } else {
                productionUnit.setCapacity(0.0);
            }
            productionUnitSet.add(productionUnit);
        }
        return productionUnitSet;
    }

    /**
     * 拆分班次，并且把生产线维度的班次计划进行封装为出来
     */
    private static List<Shift> calcShifts(List<ProductionCalendar> calendars, SchedulingParamConfig schedulingConfig) {

        // The first lockedDays distinct dates, in list order, are skipped entirely, non-work days
        // included. For example, with lockedDays 2 and entries D1, D1, D2, D3, the set sizes are
        // 1, 1, 2 and 3, so only D3 produces shifts.
        List<Shift> shifts = new ArrayList<>(16);
        Set<Date> dateSet = new HashSet<>(16);

        // 锁定多少天 日历
        int lockedDays = schedulingConfig.getPlanLockDys();

        if (calendars != null && !calendars.isEmpty()) {
            for (ProductionCalendar productionCalendar : calendars) {
                Date date = productionCalendar.getDate();
                if (lockedDays > 0) {
                    dateSet.add(date);
                    // 日期集合个数 小于等于 锁定天数
                    if (dateSet.size() <= lockedDays) {
                        continue;
                    }
                }
                // Entries for non-work days add no shifts but still count toward the locked dates
                // above.
                if (productionCalendar.getWorkDay()) {
                    List<ProductionShift> productionShifts = productionCalendar.getShiftList();
                    for (ProductionShift productionShift : productionShifts) {

                        Shift shift = getShift(productionCalendar, productionShift);
                        shifts.add(shift);
                    }
                }
            }
        }
        return shifts;
    }

    /**
     * Shift times are offsets in seconds from the calendar date's millisecond value; each call
     * generates a new shiftId, while shiftRealId keeps the shift definition's id.
     */
    private static Shift getShift(ProductionCalendar productionCalendar, ProductionShift productionShift) {
        // 对应一个班次
        long curTime = productionCalendar.getDate().getTime();
        Shift shift = new Shift();
        shift.setShiftId(ID.genLongId());
        shift.setShiftRealId(productionShift.getShiftWork());
        shift.setShiftDate(productionCalendar.getDate());
        shift.setInitialResource(productionCalendar.getInitMaterial());

        Integer startTimeSecond = productionShift.getWorkStartTime();
        Integer endTimeSecond = productionShift.getWorkEndTime();
        // 跨天
        if (productionShift.getCross()) {
            endTimeSecond = endTimeSecond + 24 * 60 * 60;
        }
        // Multiplying by 1000L does the arithmetic in long, so large second offsets cannot
        // overflow int.
        shift.setBeginTime(curTime + startTimeSecond * 1000L);
        shift.setEndTime(curTime + endTimeSecond * 1000L);

        shift.setWorkTime(productionShift.getTimeNum());
        return shift;
    }


}
