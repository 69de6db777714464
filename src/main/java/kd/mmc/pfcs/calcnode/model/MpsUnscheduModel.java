/*
 * Builds, for one calculation context, the picture of unscheduled demand and how much of each
 * production line's capacity that demand already takes. The constructor reads the selected order
 * ids from Redis and queries those orders plus the other unscheduled orders of the same context.
 * It sorts and caches the selected ones by demand priority, and collects their materials with
 * their material groups and control groups. It then works out each line's capacity over the
 * scheduling window and adds up the time needed by unscheduled quantities and by schedule records
 * already generated, per line and material. Each line's capacity is then lowered by that occupied
 * time. The steps share the maIds, exsitLineToOrderId and exsitLineToQty maps, so their order in
 * the constructor matters, and the finished instance is registered in the execution environment.
 */
package kd.mmc.pfcs.calcnode.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.calcnode.newcalc.MpsPlanSchemeModel;
import kd.mmc.pfcs.common.plan.MpsPlanCacheManager;
import kd.mmc.pfcs.common.util.MPSScheduleUtils;
import kd.mmc.pfcs.mservice.plan.MpsPlanCacheKeys;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * @Description 未排产model类
 */
public class MpsUnscheduModel {

    /**
     * Ids of the selected unscheduled orders, parsed from the comma-separated Redis value; they
     * split the pfcs_unscheduledorders rows into the selected set and the "other" set.
     */
    private List<Long> unscheduData;

    /**
     * The first non-zero ctxid found on the selected rows, or 0 when none has one;
     * getOtherOderDataSet filters on it, so it must be set before that query runs.
     */
    private Long logId;
    /**
     * Comma-separated header and "entryentity."-prefixed entry fields of pfcs_unscheduledorders,
     * used by both order queries so the selected and other datasets have the same columns and can
     * be unioned.
     */
    private String allSelectField;

    /**
     * Production line id to the time already taken on that line, summed over all materials; time
     * units are converted by getSecondTimeByUnit, and subExistCapa subtracts this from the line's
     * total capacity.
     */
    private Map<Long, BigDecimal> exsitLineToQty;

    /**
     * Every step below depends on the ones before it: logId is needed by the other-orders query,
     * maIds by the material group lookups, and getLineCapa must set totalCapa (and the beat time
     * of "C" lines) before the occupied time is computed and subtracted.
     */
    public MpsUnscheduModel(ExecutionEnv env) {
        this.env = env;
        this.exsitLineToQty = new HashMap<>(16);
        // Both rule models are read from the environment, so they must be registered there before
        // this constructor runs.
        this.mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
        this.mpsProLineRuleModel = env.getService(MpsProLineRuleModel.class);
        this.unscheduData = getUnscheduDatas();

        this.allSelectField = getAllSelectField();

        DataSet selectDataSet = getSelectDataSet();
        // A DataSet can be iterated only once, so the ctxid scan runs on a copy and leaves the
        // original for sorting and the union.
        this.logId = getLogid(selectDataSet.copy());
        DataSet sortOrderDataSet = getSortOrderDataSet(selectDataSet);
        // The sorted rows are materialised into a cache so later steps can read them again by
        // cache id instead of re-querying and re-sorting.
        CachedDataSet cache = sortOrderDataSet.copy().cache(new CacheHint());
        String cacheId = cache.getCacheId();//排序后的缓存id

        // Publishes the sorted-cache id under a key built from the context id; readers of the
        // sorted selected orders find it through this key.
        MpsPlanCacheManager.put(MpsPlanCacheKeys.unscheduDataChacheKey(env.getCtxId()), cacheId);
        //查询其他未排产记录
        DataSet otherOderDataSet = getOtherOderDataSet();
        // The union covers every unscheduled order of this context, selected or not, so all of
        // them count as occupying line capacity.
        DataSet unionDataset = selectDataSet.union(otherOderDataSet);
        // The copy fills maIds; the original union is used up later by getUnscheduProMatNum.
        getUnscheduMessage(unionDataset.copy());
        //查询已经生成的排产记录
        Map<String, List<BigDecimal>> linedMatIdToNum = getScheduPlanOrderMessage();
        //获取选中需求订单的已占用数量
        Map<String, List<BigDecimal>> unschedulinedMatNum = getUnscheduProMatNum(unionDataset);
        getMatToMatType();
        getMatToMatGroup();
        getLineCapa(mpsPlanSchemeModel);
        // Appends the quantities of generated schedule records to the unscheduled lists under the
        // same "line,material" keys, so both kinds of demand are charged to the line together.
        mergeNum(linedMatIdToNum, unschedulinedMatNum);
        getAllExistCapa(unschedulinedMatNum);
        //存在产线产能的映射
        subExistCapa();

        // Registers this populated instance under its own class, so code that looks up
        // MpsUnscheduModel through env.getService gets these maps.
        this.env.putService(this.getClass(), this);
    }

    /**
     * 实际已经生成的排产记录联动行占用产线id
     * @param linedMatIdToNum
     * @param unschedulinedMatNum
     */
    private void mergeNum(Map<String, List<BigDecimal>> linedMatIdToNum,
                          Map<String, List<BigDecimal>> unschedulinedMatNum) {
        // For each "line,material" key of the generated schedule records, the quantity list is
        // appended to the matching unscheduled list, or to a new list when the key is only
        // scheduled; the scheduled map itself is left unchanged.
        for(Map.Entry<String, List<BigDecimal>>

                linedMatIdToNumEntry: linedMatIdToNum.entrySet()){
            String linedMatId = linedMatIdToNumEntry.getKey();
            List<BigDecimal> num = linedMatIdToNumEntry.getValue();
            List<BigDecimal> unScheduleQty = unschedulinedMatNum.computeIfAbsent(linedMatId,
                    k -> new ArrayList<>());
            unScheduleQty.addAll(num);
        }
    }

    /**
     * 联动占用产线id,物料id,未排产数量
     * @param unionDataset，选中的和其他未排产订单dataset
     * @return
     */
    private Map<String, List<BigDecimal>> getUnscheduProMatNum(DataSet unionDataset) {
        // Key format is "lineId,materialId"; getAllExistCapa later splits it on the comma to
        // recover both ids.
        Map<String, List<BigDecimal>> linedMatIdToNum = new HashMap<>(16);
        while(unionDataset.hasNext()){
            Row next = unionDataset.next();
            BigDecimal unscheduledqty = next.getBigDecimal("entryentity.unscheduledqty");
            // Rows with no quantity or exactly zero are skipped; a negative quantity is not
            // filtered out here and is added to the list.
            if(unscheduledqty == null || unscheduledqty.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            Long lineId = next.getLong("entryentity.appointline");
            // The appointed line has priority; the calculated line is used only when no line is
            // appointed (null or 0).
            if(lineId == null || lineId.equals(0L)){
                lineId = next.getLong("entryentity.calcline");
            }
            Long matId = next.getLong("materiel");
            // Rows with neither an appointed nor a calculated line cannot be charged to any line
            // and are dropped.
            if(lineId == null || lineId.equals(0L)){
                continue;
            }
            String lineMatid = lineId + "," + matId;
            List<BigDecimal> unscheduledqtyList = linedMatIdToNum.computeIfAbsent(lineMatid, k -> new ArrayList<>());
            unscheduledqtyList.add(unscheduledqty);

            // The order id is recorded per key so that preparation time can be charged once per
            // distinct order.
            Set<Long> orderIdSet = exsitLineToOrderId.computeIfAbsent(lineMatid, k -> new HashSet<>());
            orderIdSet.add(next.getLong("id"));
        }

        return linedMatIdToNum;
    }

    /**
     * Key "lineId,materialId" to the distinct order ids occupying it, filled from both unscheduled
     * rows (id) and generated schedule records (sourceorderid). Because these are sets, an order
     * seen in both sources counts once. A field initializer runs before the constructor body, so
     * this map already exists when the constructor fills it.
     */
    private final Map<String, Set<Long>> exsitLineToOrderId = new HashMap<>(10);
    /**
     * 已生成的联动占产线数据
     * @return
     */
    private Map<String, List<BigDecimal>> getScheduPlanOrderMessage() {
        // Reads pfcs_schedulplan_s records whose schedule date falls in the half-open window
        // [scheduBeginDate, scheduEndDate) and groups their quantities by "scheduleline,materiel".
        Map<String, List<BigDecimal>> linedToNum = new HashMap<>(16);
        String selectField = "id,biztype,scheduledate,sourcebillid,sourcebilltype,sourcebillentryid,scheduleqty,scheduleline,materiel,sourceorderid";
        QFilter beginDateFilter = new QFilter("scheduledate", ">=", mpsPlanSchemeModel.getScheduBeginDate());
        QFilter endDateFilter = new QFilter("scheduledate", "<", mpsPlanSchemeModel.getScheduEndDate());
        DataSet dataSet = QueryServiceHelper.queryDataSet("getScheduPlanOrderMessage", "pfcs_schedulplan_s",
                selectField, new QFilter[]{beginDateFilter, endDateFilter},"");
        while(dataSet.hasNext()){
            Row next = dataSet.next();
            BigDecimal scheduleqty = next.getBigDecimal("scheduleqty");
            Long scheduleline = next.getLong("scheduleline");
            Long materiel = next.getLong("materiel");
            String lineMatid = scheduleline + "," + materiel;
            List<BigDecimal> scheduleqtyList = linedToNum.computeIfAbsent(lineMatid, k -> new ArrayList<>());
            scheduleqtyList.add(scheduleqty);

            Set<Long> orderIdSet = exsitLineToOrderId.computeIfAbsent(lineMatid, k -> new HashSet<>());
            orderIdSet.add(next.getLong("sourceorderid"));

        }
        return linedToNum;
    }

    /**
     * 计算产线在排产周期内的总产能
     * @param mpsPlanSchemeModel
     */
    private void getLineCapa(MpsPlanSchemeModel mpsPlanSchemeModel) {
        // Each line's capacity is its working time over the same scheduling window used for the
        // generated schedule records.
        List<MpsProductionLineModel> productionLineModels = mpsProLineRuleModel.getProductionLineModels();
        List<MpsWorkingCalendarModel> mpsWorkingCalendarModel = mpsProLineRuleModel.getMpsWorkingCalendarModel();
        getTotalCapa(productionLineModels, mpsWorkingCalendarModel, mpsPlanSchemeModel.getScheduBeginDate(),
                mpsPlanSchemeModel.getScheduEndDate());
    }
    /**
     * 存在产线产能的映射
     */
    private void subExistCapa() {
        // Runs last: lines with no occupied entry keep their full capacity, and the others get
        // totalCapa minus occupied time, floored at zero; for example 23040 minus 25000 becomes 0,
        // not -1960.
        List<MpsProductionLineModel> productionLineModels = mpsProLineRuleModel.getProductionLineModels();
        for(MpsProductionLineModel mpsProductionLineModel: productionLineModels){
            long id = mpsProductionLineModel.getProductionlineid();
            BigDecimal exsitQty = exsitLineToQty.get(id);
            if(exsitQty == null){
                continue;
            }
            BigDecimal totalCapa = mpsProductionLineModel.getTotalCapa();
            BigDecimal subTotalCapa = totalCapa.subtract(exsitQty);
            if(subTotalCapa.compareTo(BigDecimal.ZERO) < 0){
                subTotalCapa = BigDecimal.ZERO;
            }
            mpsProductionLineModel.setTotalCapa(subTotalCapa);
        }

    }

    /**
     * 设置存储参与监控的产线已被占用的数量
     * @param linedMatIdToNum
     */
    private void getAllExistCapa(Map<String, List<BigDecimal>> linedMatIdToNum) {
        // Walks the merged unscheduled-plus-scheduled map and charges each "line,material" group
        // to its line through unscheduStatusDeal.
        for(Map.Entry<String, List<BigDecimal>> linedMatIdToNumEntry: linedMatIdToNum.entrySet()){
            String linedMatId = linedMatIdToNumEntry.getKey();
            List<BigDecimal> numList = linedMatIdToNumEntry.getValue();
            String[] split = linedMatId.split(",");
            if(CollectionUtils.isEmpty(numList)){
                continue;
            }
            long lineId = Long.parseLong(split[0]);
            long matId = Long.parseLong(split[1]);
            // A line id of 0 has no line to charge and is skipped.
            if(lineId == 0){
                continue;
            }
            unscheduStatusDeal(lineId,matId,numList);
        }
    }

    /**
     * 未排产占用产线容量逻辑
     * @param lineId 产线id
     * @param matId 物料id
     * @param unscheduledqtyList 未排产数量
     */
    private void unscheduStatusDeal(Long lineId, Long matId, List<BigDecimal> unscheduledqtyList) {
        // The line is looked up among the rule model's production lines by id; an id not among
        // them is ignored, so demand on lines outside the rule model never reduces any capacity.
        List<MpsProductionLineModel> productionLineModels = mpsProLineRuleModel.getProductionLineModels();
        MpsProductionLineModel mpsProductionLineModel = new MpsProductionLineModel();
        MpsProductionLineModel productionLine = mpsProductionLineModel.getProduction(productionLineModels,lineId);
        if(productionLine == null){
            return;
        }
        /*
        A	Unit-hour capacity mode
        B	Batch hour capacity mode
        C	one capcacity mode
        */
        String capacityType = productionLine.getCapacityType();
        // Modes "A" and "C" charge the summed quantity at a per-unit beat time ("C" beat times
        // were set per unit by getTotalCapa), while "B" passes the individual quantities so batch
        // rounding can be applied; any other mode charges nothing.
        if ("A".equals(capacityType)) {
            //单位时产能
            BigDecimal unscheduledqty = unscheduledqtyList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            unitHourCapa(productionLine, matId, unscheduledqty);
        } else if ("B".equals(capacityType)) {
            //批量时产能
            batchHourCapa(productionLine, matId,lineId, unscheduledqtyList);
        } else if ("C".equals(capacityType)) {
            //单一能力等同于单位产量生产
            BigDecimal unscheduledqty = unscheduledqtyList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            unitHourCapa(productionLine, matId, unscheduledqty);
        }
    }

    /**
     * 批量产能计算逻辑
     * @param productionLine
     * @param matId
     * @param lineId
     * @param unscheduledqtyList
     */
    private void batchHourCapa(MpsProductionLineModel productionLine, Long matId, Long lineId, List<BigDecimal> unscheduledqtyList) {
        // Unlike unitHourCapa, this loop does not stop at the first matching rule, so every rule
        // that matches the material adds its own time to the line.
        List<MpsProductionScheduModel> mpsProductionScheduModels = productionLine.getMpsProductionScheduModels();
        for(MpsProductionScheduModel mpsProductionScheduModel: mpsProductionScheduModels){
            BigDecimal beatTime = mpsProductionScheduModel.getBeattime();
            String timeunitnumber = mpsProductionScheduModel.getTimeunitnumber();
            BigDecimal beatnum = mpsProductionScheduModel.getBeatnum();
            BigDecimal prepareTime = mpsProductionScheduModel.getPreparetime();
            String preparetimeUnitNumber = mpsProductionScheduModel.getPreparetimeUnitNumber();
            // Preparation is charged once per distinct order on this line and material; a key with
            // no orders gives a count of 0 and so no preparation time.
            int orderSize = exsitLineToOrderId.getOrDefault(productionLine.getProductionlineid() + "," + matId
                    , new HashSet<>(0)).size();
            //准备时间
            BigDecimal perparTime = getSecondTimeByUnit(preparetimeUnitNumber, prepareTime).multiply(new BigDecimal(orderSize));
            //物料、物料分类、物料控制组
            if("bd_material".equals(mpsProductionScheduModel.getProductiontype())) {
                Long productionid = mpsProductionScheduModel.getProductionid();
                // A material rule matches only its own material id; group and control-group rules
                // match through the sets built by getMatToMatType and getMatToMatGroup.
                if(productionid.equals(matId)) {
                    getBatchHourCapaByMat(beatnum, beatTime, timeunitnumber, lineId, matId, unscheduledqtyList, perparTime);
                }
            } else if("bd_materialgroup".equals(mpsProductionScheduModel.getProductiontype())) {
                long productionid = mpsProductionScheduModel.getProductionid();
                Set<Long> matIds = matTypeTomat.get(productionid);
                if(matIds != null && matIds.contains(matId)) {
                    getBatchHourCapaByMat(beatnum, beatTime, timeunitnumber, lineId, matId, unscheduledqtyList, perparTime);
                }
            } else if("bd_materialcontrolgroup".equals(mpsProductionScheduModel.getProductiontype())) {
                long productionid = mpsProductionScheduModel.getProductionid();
                Set<Long> matIds = matGroupTomat.get(productionid);
                if(matIds != null && matIds.contains(matId)) {
                    getBatchHourCapaByMat(beatnum, beatTime, timeunitnumber, lineId, matId, unscheduledqtyList, perparTime);
                }
            }

        }
    }

    private void getBatchHourCapaByMat(BigDecimal beatnum, BigDecimal beatTime, String timeunitnumber, Long lineId, Long matId,
                                       List<BigDecimal> unscheduledqtyList, BigDecimal perparTime) {

        // Beat time is converted the same way as getSecondTimeByUnit: hours times 3600, minutes
        // times 60, any other unit left unchanged.
        if("hour".equals(timeunitnumber)){
            beatTime = beatTime.multiply(new BigDecimal(3600));
        } else if("minute".equals(timeunitnumber)){
            beatTime = beatTime.multiply(new BigDecimal(60));
        }
        BigDecimal useTime = perparTime;
        // With the scheme's bulk option, all quantities are pooled before batching; otherwise each
        // order is batched alone. For example, quantities 5 and 5 with a batch of 10 give one
        // batch when pooled but two when separate.
        if(mpsPlanSchemeModel.getBulkPro()){
            BigDecimal unscheduledqty = unscheduledqtyList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            useTime = useTime.add(getBatchUseTime(beatnum, beatTime, unscheduledqty));
        } else {
            for(BigDecimal unscheduledqty : unscheduledqtyList){
                useTime = useTime.add(getBatchUseTime(beatnum, beatTime, unscheduledqty));
            }
        }

        // Time accumulates per line across all materials and matching rules, so several keys on
        // one line add up here.
        if(exsitLineToQty.containsKey(lineId)){
            BigDecimal bigDecimal = exsitLineToQty.get(lineId);
            exsitLineToQty.put(lineId, useTime.add(bigDecimal));
        } else {
            exsitLineToQty.put(lineId, useTime);
        }
    }

    /**
     * 批量产能计算
     * @param beatnum
     * @param beatTime
     * @param unscheduledqty
     * @return
     */
    private static BigDecimal getBatchUseTime(BigDecimal beatnum, BigDecimal beatTime, BigDecimal unscheduledqty) {
        BigDecimal useTime;
        // Works out the number of batches by rounding up: quantity 25 with beatnum 10 gives
        // quotient 2 and remainder 5, so 3 batches, and with a beat time of 60 the result is 180.
        // Beatnum must be non-zero, since BigDecimal division by zero throws ArithmeticException.
        BigDecimal divide = unscheduledqty.divide(beatnum, 0, RoundingMode.DOWN);
        BigDecimal remainder = unscheduledqty.remainder(beatnum);
        if (remainder.compareTo(BigDecimal.ZERO) > 0) {
            useTime = beatTime.multiply(divide.add(BigDecimal.ONE));
        } else {
            useTime = beatTime.multiply(divide);
        }
        return useTime;
    }

    /**
     * 单位时产能计算逻辑
     * @param productionLine
     * @param matId
     * @param unscheduledqty
     */
    private void unitHourCapa(MpsProductionLineModel productionLine, Long matId, BigDecimal unscheduledqty) {
        List<MpsProductionScheduModel> mpsProductionScheduModels = productionLine.getMpsProductionScheduModels();
        // Rules are tried in order and the first one that matches the material, by id, group or
        // control group, is charged alone; the break keeps a material matched by several rules
        // from being counted twice.
        for(MpsProductionScheduModel mpsProductionScheduModel: mpsProductionScheduModels){
            String productionType = mpsProductionScheduModel.getProductiontype();
            Long productionid = mpsProductionScheduModel.getProductionid();
            BigDecimal beatTime = mpsProductionScheduModel.getBeattime();
            String timeUnitNumber = mpsProductionScheduModel.getTimeunitnumber();
            BigDecimal prepareTime = mpsProductionScheduModel.getPreparetime();
            String preparetimeUnitNumber = mpsProductionScheduModel.getPreparetimeUnitNumber();
            int orderSize = exsitLineToOrderId.getOrDefault(productionLine.getProductionlineid() + "," + matId
                    , new HashSet<>(0)).size();
            //准备时间
            BigDecimal perparTime = getSecondTimeByUnit(preparetimeUnitNumber, prepareTime).multiply(new BigDecimal(orderSize));
            //物料、物料分类、物料控制组
            if("bd_material".equals(productionType)){
                if(productionid.equals(matId)){
                    getUnitAllSubCapa(beatTime, timeUnitNumber, unscheduledqty, productionLine.getProductionlineid(), perparTime);
                    break;
                }
            } else if ("bd_materialgroup".equals(productionType)){
                Set<Long> matIds = matTypeTomat.get(productionid);
                if(matIds != null && matIds.contains(matId)){
                    getUnitAllSubCapa(beatTime, timeUnitNumber, unscheduledqty, productionLine.getProductionlineid(), perparTime);
                    break;
                }
            } else if("bd_materialcontrolgroup".equals(productionType)){
                Set<Long> matIds = matGroupTomat.get(productionid);
                if(matIds != null && matIds.contains(matId)){
                    getUnitAllSubCapa(beatTime, timeUnitNumber, unscheduledqty, productionLine.getProductionlineid(), perparTime);
                    break;
                }
            }

        }
    }

    private void getUnitAllSubCapa(BigDecimal beatTime, String timeUnitNumber, BigDecimal unscheduledQty, Long lineId, BigDecimal perparTime) {
        // Occupied time is beat time converted by unit, times quantity, plus preparation time; for
        // example, 2 minutes is 120, times 10 units gives 1200, plus preparation. It is then added
        // to the line's existing total.
        beatTime = getSecondTimeByUnit(timeUnitNumber, beatTime).multiply(unscheduledQty).add(perparTime);
        BigDecimal exsitLineQty = exsitLineToQty.getOrDefault(lineId, BigDecimal.ZERO);
        beatTime = beatTime.add(exsitLineQty);
        exsitLineToQty.put(lineId, beatTime);
    }

    /**
     * Returns the value times 3600 for "hour" and times 60 for "minute"; any other unit, including
     * null, is returned unchanged.
     */
    private BigDecimal getSecondTimeByUnit(String unitNumber, BigDecimal time) {
        if("hour".equals(unitNumber)){
            time = time.multiply(new BigDecimal(3600));
        } else if("minute".equals(unitNumber)){
            time = time.multiply(new BigDecimal(60));
        }
        return time;
    }

    /**
     * Builds both directions of the material-to-group link for the collected materials only; if a
     * material appears in several groups, the single-value map keeps the last row read while the
     * set map lists it under every group.
     */
    private void getMatToMatType() {
        matTypeTomat = new HashMap<>(maIds.size());
        matTomatType = new HashMap<>(maIds.size());
        DataSet materialgroupdetail = QueryServiceHelper.queryDataSet("getMatTomatType", "bd_materialgroupdetail",
                "group,material", new QFilter[]{new QFilter("material", "in", maIds)}, "");
        while(materialgroupdetail.hasNext()) {
            Row next = materialgroupdetail.next();
            Long material = next.getLong("material");
            Long group = next.getLong("group");
            matTomatType.put(material, group);
            Set<Long> matIds = matTypeTomat.computeIfAbsent(group, k -> new HashSet<>(16));
            matIds.add(material);
        }
    }

    /**
     * Same shape as getMatToMatType but for material control groups taken from the manufacturing
     * info entries, keyed by the material master id.
     */
    private void getMatToMatGroup() {
        matGroupTomat = new HashMap<>(maIds.size());
        matTomatGroup = new HashMap<>(maIds.size());
        DataSet materialgroupdetail = QueryServiceHelper.queryDataSet("getMatToMatGroup", "bd_materialmftinfo",
                "masterid,mftcontrolentry.materialcontrol materialcontrol", new QFilter[]{new QFilter("masterid", "in", maIds)}, "");
        while(materialgroupdetail.hasNext()) {
            Row next = materialgroupdetail.next();
            Long material = next.getLong("masterid");
            Long group = next.getLong("materialcontrol");
            matTomatGroup.put(material, group);
            Set<Long> matIds = matGroupTomat.computeIfAbsent(group, k -> new HashSet<>(16));
            matIds.add(material);
        }
    }

    private Set<Long> maIds;


    /**
     * Collects the material ids of every unscheduled order in the context; it must run before the
     * two group lookups, which size and filter by this set.
     */
    private void getUnscheduMessage(DataSet unionDataset) {
        maIds = new HashSet<>(16);
        while(unionDataset.hasNext()){
            Row next = unionDataset.next();
            maIds.add(next.getLong("materiel"));
        }
    }

    private void getTotalCapa(List<MpsProductionLineModel> productionLineModels, List<MpsWorkingCalendarModel> mpsWorkingCalendarModel,
                               Date scheduBeginDate, Date scheduEndDate) {
        for(MpsProductionLineModel mpsProductionLineModel: productionLineModels){
            long lineId = mpsProductionLineModel.getProductionlineid();
            // Total capacity is working time times utilization percent times 0.01; for example,
            // 28800 of working time at 80 gives 28800 × 80 × 0.01 = 23040.
            BigDecimal lineAllWorkTime = new MpsWorkingCalendarModel().getLineDateTime(mpsWorkingCalendarModel, lineId, scheduBeginDate, scheduEndDate);
            BigDecimal capacityutilization = mpsProductionLineModel.getCapacityutilization();
            BigDecimal lineTotalCapatity = lineAllWorkTime.multiply(capacityutilization).multiply(BigDecimal.valueOf(0.01));
            mpsProductionLineModel.setTotalCapa(lineTotalCapatity);
            Integer workDayNum = new MpsWorkingCalendarModel().getWorkDayNum(mpsWorkingCalendarModel, lineId, scheduBeginDate, scheduEndDate);
            mpsProductionLineModel.setWorkDayNum(workDayNum);
            // 按单一能力计算时，设置节拍数量和节拍时间
            if(StringUtils.equals(mpsProductionLineModel.getCapacityType(),
                    "C")){
                List<MpsProductionScheduModel> mpsProductionScheduModels = mpsProductionLineModel.getMpsProductionScheduModels();
                for(MpsProductionScheduModel mpsProductionScheduModel: mpsProductionScheduModels){
                    mpsProductionScheduModel.setBeatnum(BigDecimal.ONE);
                    BigDecimal dailyProduction = mpsProductionScheduModel.getDailyproduction();
                    mpsProductionScheduModel.setBeattime(lineAllWorkTime.divide(
                            new BigDecimal(Integer.toString(workDayNum)).multiply(dailyProduction), 10, 4));
                }
            }
        }

    }

    private DataSet getOtherOderDataSet() {
        QFilter logId_qFilter = new QFilter("ctxid", "=", logId);
        // Other orders are those of the same context (logId) whose ids are not among the selected
        // ones, so the union holds no duplicate rows.
        QFilter id_qFilter = new QFilter("id", "not in", unscheduData);
        DataSet dataSet = QueryServiceHelper.queryDataSet("pfcs-getOtherOderDataSet", "pfcs_unscheduledorders",
                allSelectField, new QFilter[]{id_qFilter, logId_qFilter}, "");
        return dataSet;
    }

    private DataSet getSelectDataSet() {
        QFilter id_qFilter = new QFilter("id", "in", unscheduData);
        DataSet dataSet = QueryServiceHelper.queryDataSet("pfcs-getSelectDataSet", "pfcs_unscheduledorders",
                allSelectField, new QFilter[]{id_qFilter}, "");
        return dataSet;
    }

    private DataSet getSortOrderDataSet(DataSet dataSet) {
        // Ordering follows the plan scheme's demand priority model; only the selected orders are
        // sorted and cached, not the other orders.
        long demandPriorityModelId = mpsPlanSchemeModel.getDemandPriorityModelId();
        return PriorityCalculationHelper.sortByDataSet(demandPriorityModelId, dataSet);
    }


    private List<Long> getUnscheduDatas() {
        // The selected order ids, under "mpsnewcalc" + context id + "_ids".
        return MPSScheduleUtils.getCalcIds(env.getCtxId(), "_ids");
    }

    private ExecutionEnv env;
    private MpsProLineRuleModel mpsProLineRuleModel;

    /**
     * A no-argument instance skips every query; its fields stay null except exsitLineToOrderId, so
     * setters must supply data before getters such as getUnscheduDataSize are used.
     */
    public MpsUnscheduModel() {
    }

    public void setUnscheduData(List<Long> unscheduData) {
        this.unscheduData = unscheduData;
    }

    /**
     * Throws NullPointerException if unscheduData was never set.
     */
    public int getUnscheduDataSize(){
        return this.unscheduData.size();
    }

    public List<Long> getUnscheduData() {
        return unscheduData;
    }

    private Map<Long, Long> matTomatType;

    public Map<Long, Long> getMatTomatType() {
        return matTomatType;
    }

    public void setMatTomatType(Map<Long, Long> matTomatType) {
        this.matTomatType = matTomatType;
    }

    public Map<Long, Long> getMatTomatGroup() {
        return matTomatGroup;
    }

    public void setMatTomatGroup(Map<Long, Long> matTomatGroup) {
        this.matTomatGroup = matTomatGroup;
    }

    private Map<Long, Long> matTomatGroup;

    private MpsPlanSchemeModel mpsPlanSchemeModel;

    public Long getLogId() {
        return logId;
    }

    private Long getLogid(DataSet selectDataSet) {
        // Scans the rows until the first non-null, non-zero ctxid and stops there; with no such
        // row the result is 0.
        Long ctxId = 0L;
        while(selectDataSet.hasNext()){
            Row next = selectDataSet.next();
            Long rowCtxId = next.getLong("ctxid");
            if(rowCtxId != null && rowCtxId != 0L){
                ctxId = rowCtxId;
                break;
            }
        }
        return ctxId;
    }

    private String getAllSelectField() {
        StringBuilder selectField = new StringBuilder();
        DataEntityPropertyCollection properties = getEntryProperties(false);
        getSelectField(properties,false,selectField);
        DataEntityPropertyCollection entityProperties = getEntryProperties(true);
        getSelectField(entityProperties,true,selectField);
        // Header fields come first, then entry fields; every field is appended with a trailing
        // comma, so the last character is cut off.
        return selectField.substring(0, selectField.length() - 1);
    }

    /**
     * 遍历所有字段,拼装select字符串
     * @param properties
     * @param isEntity
     * @param selectField
     */
    public void getSelectField(DataEntityPropertyCollection properties, Boolean isEntity, StringBuilder selectField) {
        for (IDataEntityProperty property : properties) {
            Class<?> propertyType = property.getPropertyType();
            // Properties not stored in the database, or with no property type, cannot be queried
            // and are left out.
            if(property.isDbIgnore() || propertyType == null){
                continue;
            }
            String name = property.getName();
            // A name ending in "_id" keeps only the part before its first underscore, so
            // "materiel_id" becomes "materiel".
            if(name.endsWith("_id")){
                name = name.split("_")[0];
            }
            if(isEntity){
                selectField.append("entryentity").append('.');
            }
            selectField.append(name).append(',');
        }
    }

    public DataEntityPropertyCollection getEntryProperties(Boolean isEntity) {
        DataEntityPropertyCollection properties;
        // Entry properties come from the item type of the "entryentity" collection; header
        // properties come from the main entity type.
        if(isEntity) {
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


    public Map<Long, Set<Long>> getMatTypeTomat() {
        return matTypeTomat;
    }

    public void setMatTypeTomat(Map<Long, Set<Long>> matTypeTomat) {
        this.matTypeTomat = matTypeTomat;
    }

    public Map<Long, Set<Long>> getMatGroupTomat() {
        return matGroupTomat;
    }

    public void setMatGroupTomat(Map<Long, Set<Long>> matGroupTomat) {
        this.matGroupTomat = matGroupTomat;
    }

    private Map<Long, Set<Long>> matTypeTomat;
    private Map<Long, Set<Long>> matGroupTomat;

    /**
     * This value, saveDetailValue and entityId are only stored and returned here; this class never
     * fills them itself.
     */
    private List<Object[]> saveValue;
    private Map<Long, List<Object[]>> saveDetailValue;

    public List<Object[]> getSaveValue() {
        return saveValue;
    }

    public void setSaveValue(List<Object[]> saveValue) {
        this.saveValue = saveValue;
    }

    public Map<Long, List<Object[]>> getSaveDetailValue() {
        return saveDetailValue;
    }

    public void setSaveDetailValue(Map<Long, List<Object[]>> saveDetailValue) {
        this.saveDetailValue = saveDetailValue;
    }

    public List<String> getEntityId() {
        return entityId;
    }

    public void setEntityId(List<String> entityId) {
        this.entityId = entityId;
    }

    private List<String> entityId;

}
