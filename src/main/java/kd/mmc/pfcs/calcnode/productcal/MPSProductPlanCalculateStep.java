/*
 * Builds the input for production-line scheduling and runs it. Unscheduled rows come from a cached
 * dataset, and only the entry ids listed in a Redis value are kept. Each row becomes an Order
 * grouped under its production line, and ProductionScheduler runs once per line. The field
 * schedule collects both the row-level exceptions from initMpsProductData and the merged scheduler
 * output, and setSaveData hands it to a SchedulePlanSaveModel. initMpsProductData must fill
 * productionLineModelList before getProductionLineById can find anything.
 */
package kd.mmc.pfcs.calcnode.productcal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.calcnode.model.MpsProLineRuleModel;
import kd.mmc.pfcs.calcnode.model.MpsProductionLineModel;
import kd.mmc.pfcs.calcnode.productcal.model.Order;
import kd.mmc.pfcs.calcnode.productcal.model.SchedulePlanSaveModel;
import kd.mmc.pfcs.calcnode.productcal.model.ScheduleResult;
import kd.mmc.pfcs.common.plan.MpsPlanCacheManager;
import kd.mmc.pfcs.common.util.MPSScheduleUtils;
import kd.mmc.pfcs.mservice.plan.MpsPlanCacheKeys;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class MPSProductPlanCalculateStep implements ICalcStep {

    private ExecutionEnv env;

    /**
     * Replaced in initMpsProductData from the MpsProLineRuleModel service; getProductionLineById
     * searches it linearly.
     */
    List<MpsProductionLineModel> productionLineModelList = new ArrayList<>(16);

    private static final Log log = LogFactory.getLog(MPSProductPlanCalculateStep.class);

    /**
     * Shared sink for this step's results: detail exceptions added while rows are read, plus
     * whatever addScheduleResult keeps from each line's schedule. It is never cleared in this
     * class.
     */
    List<ScheduleResult> schedule = new ArrayList<>(16);

    @Override
    public String doWork(ExecutionEnv executionEnv, int stepIdx) {
        this.env = executionEnv;
        doExecute();
        return "";
    }

    private String doExecute() {
        // 获取待排产数据，按生产线分组转为排产对象order并逐条生产线排产，期间异常存入schedule
        StringBuilder message = new StringBuilder();
        // The map may hold lines whose order list is empty, because lists are created before the
        // quantity check in initMpsProductData.
        Map<MpsProductionLineModel, List<Order>> calMap = initMpsProductData(env);
        ProductionScheduler productionScheduler = new ProductionScheduler();
        productionScheduler.initEnv(env);
        for (Map.Entry<MpsProductionLineModel, List<Order>> entry : calMap.entrySet()) {
            MpsProductionLineModel productionLine = entry.getKey();
            List<Order> orderList = entry.getValue();
            addScheduleResult(productionScheduler.schedule(productionLine, orderList));
        }
        // The empty-data exception is added only after the loop, and setSaveData still runs, so a
        // save model is built even when nothing was scheduled.
        if (calMap.size() == 0) {
            schedule.add(
                    createException(ResManager.loadKDString("获取到的待排产数据为空。",
                            "MPSProductPlanCalculateStep_0", "mmc-pfcs-mservice-calcnode")));
        }
        setSaveData(schedule);
        return message.toString();
    }

    /**
     * 初始化待排产数据,提取并转化为order：
     * 1.只处理缓存中记录的待排产分录
     * 2.优先使用指定生产线，未指定时使用计算生产线
     * 3.按生产线分组，订单信息填充到生成的order中
     *
     * @param env
     * @return
     */
    public Map<MpsProductionLineModel, List<Order>> initMpsProductData(final ExecutionEnv env) {
        // The context id leads to a cache key, and that key leads to the cached dataset of
        // unscheduled rows.
        String cachekey = MpsPlanCacheManager.get(MpsPlanCacheKeys.unscheduDataChacheKey(env.getCtxId()));
        CachedDataSet cachedDataSet = Algo.getCacheDataSet(cachekey);

        Algo algo = Algo.create(this.getClass().getSimpleName());
        DataSet sourceDs = cachedDataSet.toDataSet(algo, true);
        // Reads the entry ids from Redis before filtering, because the anonymous filter captures
        // this list.
        List<Long> unscheduDataEntryIds = this.getUnscheduDataEntryIds();

        // Keeps only rows whose entry id is non-null and listed in Redis. List.contains makes each
        // test linear in the number of ids.
        sourceDs = sourceDs.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                Long fdatenode = row.getLong("entryentity.id");
                return fdatenode != null && unscheduDataEntryIds.contains(fdatenode);
            }
        });

        // Production lines come from the environment's rule service and are stored in the field
        // for lookups in the loop below.
        MpsProLineRuleModel mpsProLineRuleModel =  env.getService(MpsProLineRuleModel.class);
        productionLineModelList = mpsProLineRuleModel.getProductionLineModels();
        Map<MpsProductionLineModel, List<Order>> calMap = new HashMap<>(16);
        Iterator<Row> it = sourceDs.iterator();

        while (it.hasNext()) {

            Row row = it.next();
            // An appointed line wins. A null or 0 appointline falls back to calcline; for example,
            // appointline 0 and calcline 1001 gives 1001.
            Long lineId = row.getLong("entryentity.appointline");
            if (lineId == null || lineId == 0L) {
                lineId = row.getLong("entryentity.calcline");
            }
            // lineId must be non-null here, because getProductionLineById unboxes it with
            // longValue().
            MpsProductionLineModel productionLine = getProductionLineById(lineId);
            if (null == productionLine) {
                // A row whose line is not among the configured lines becomes a detail exception
                // naming the bill number, entry seq and line id, and is then skipped.
                schedule.add(createException(ResManager.loadKDString("通过该订单“%1$s”的第“%2$s”行分录的生产线“%3$s”未找到可用生产线。",
                        "MPSProductPlanCalculateStep_2", "mmc-mrp-mservice",
                        row.getString("billno"), row.getInteger("entryentity.seq"), lineId)));
                continue;
            }
            List<Order> orderList = calMap.computeIfAbsent(productionLine, k -> new ArrayList<>());

            BigDecimal unscheduledqty = row.getBigDecimal("entryentity.unscheduledqty");
            if (null == unscheduledqty) {
                unscheduledqty = BigDecimal.ZERO;
            }
            BigDecimal scheduledunlockqty = row.getBigDecimal("entryentity.scheduledunlockqty");
            if (null == scheduledunlockqty) {
                scheduledunlockqty = BigDecimal.ZERO;
            }
            // The quantity to schedule is the unscheduled quantity plus the scheduled-but-unlocked
            // quantity, with nulls treated as zero. For example, 30 + 20 = 50, while 0 + 0
            // produces the "no quantity" exception and the row is skipped.
            unscheduledqty = unscheduledqty.add(scheduledunlockqty);
            if (null == unscheduledqty || unscheduledqty.compareTo(BigDecimal.ZERO) == 0) {
                schedule.add(createException(ResManager
                        .loadKDString("该订单无待排产数量“%1$s”。", "MPSProductPlanCalculateStep_1", "mmc-mrp-mservice",
                                row.getString("billno"))));
                continue;
            }
            // setOrderInfo recomputes the same sum for the order's required and remaining
            // quantities.
            Order order = setOrderInfo(row);
            orderList.add(order);
        }
        sourceDs.close();
        return calMap;
    }



    /**
     * Returns the first configured line whose id equals lineId, or null when none matches.
     */
    private MpsProductionLineModel getProductionLineById(Long lineId) {
        for (MpsProductionLineModel productionLine : productionLineModelList) {
            long id = productionLine.getProductionlineid();
            if (id == lineId.longValue()) {
                return productionLine;
            }
        }
        return null;
    }


    /**
     *  组织排产结果的保存数据
     * @param schedule
     */
    private void setSaveData(List<ScheduleResult> schedule) {
        SchedulePlanSaveModel schedulePlanSaveModel = new SchedulePlanSaveModel();
        schedulePlanSaveModel.setEnv(env);
        schedulePlanSaveModel.init(schedule);
        //待删除数据排除已锁定的
        List<String> deleteOrderList=new ArrayList<>(16);
        for (ScheduleResult result : schedule) {
            Order order = result.getOrder();

            if (null == order) {
                continue;
            }
            String sourceorderbillno = order.getSourceorderbillno();
            // Duplicate bill numbers are not removed; the IN filter tolerates them.
            deleteOrderList.add(sourceorderbillno);
        }
        // When no result has an order, setEntityId is never called, so the model keeps whatever
        // entity id it already had.
        if(deleteOrderList.size()>0){
            QFilter qLock = new QFilter("lock", "=", "0");
            QFilter qSource = new QFilter("sourceorderbillno", "in", deleteOrderList);
            DynamicObjectCollection deleteData=QueryServiceHelper.query("pfcs_schedulplan_s", "id",new QFilter[] { qLock ,qSource});
            List<String> deleteIdSet = deleteData.stream().map(p -> String.valueOf((p.getLong("id")))).collect(Collectors.toList());
            schedulePlanSaveModel.setEntityId(deleteIdSet);
        }

    }

    /**
     *  创建异常的排产结果
     * @param exception
     * @return
     */
    private ScheduleResult createException(String exception) {
        ScheduleResult result = new ScheduleResult();
        result.setException(exception);
        result.setDetail(Boolean.TRUE);
        return result;
    }

    /**
     * 填充orderInfo,
     * @param row
     * @return
     */
    private Order setOrderInfo(Row row) {
        Order order = new Order();
        order.setMaterial(row.getLong("materiel"));
        BigDecimal unscheduledqty = row.getBigDecimal("entryentity.unscheduledqty");
        if (null == unscheduledqty) {
            unscheduledqty = BigDecimal.ZERO;
        }
        BigDecimal scheduledunlockqty = row.getBigDecimal("entryentity.scheduledunlockqty");
        if (null == scheduledunlockqty) {
            scheduledunlockqty = BigDecimal.ZERO;
        }
        unscheduledqty = unscheduledqty.add(scheduledunlockqty);
        order.setRequiredQty(unscheduledqty);
        order.setRemainingQty(unscheduledqty);
        String billno = row.getString("billno");
        String sourcebillno = row.getString("sourcebillno");
        Long orgId = row.getLong("productorg");
        order.setOrgId(orgId);
        order.setId(row.getLong("entryentity.id"));
        Long demandorg = row.getLong("demandorg");
        order.setDemandOrgId(demandorg);
        Long baseunit = row.getLong("baseunit");
        Integer appointsceduseq = row.getInteger("entryentity.appointsceduseq");
        if (null != appointsceduseq) {
            order.setSequence(appointsceduseq);
        }
        Date appointschedudate = row.getDate("entryentity.appointschedudate");
        if (null != appointschedudate) {
            order.setDemandDate(appointschedudate);
        }
        order.setSourceorderbillno(billno);
        order.setSourcebillno(sourcebillno);
        Integer seq = row.getInteger("entryentity.seq");
        if (null == seq) {
            seq = 0;
        }
        order.setSourceOrderSeq(seq);
        // Source references default to 0. sourceorderid comes from the header "id" and
        // sourceorderentryid from "entryentity.id", which is also the Order id.
        Long sourcebillid = 0L;
        Integer sourceseq = 0;
        Long sourcebillentryid = 0L;
        Long sourceorderid = 0L;
        Long sourceorderentryid = 0L;
        Long sourcebilltype = 0L;
        if (null != row.getLong("sourcebillid")) {
            sourcebillid = row.getLong("sourcebillid");
        }
        if (null != row.getInteger("sourceseq")) {
            sourceseq = row.getInteger("sourceseq");
        }
        if (null != row.getLong("sourcebillentryid")) {
            sourcebillentryid = row.getLong("sourcebillentryid");
        }
        if (null != row.getLong("id")) {
            sourceorderid = row.getLong("id");
        }
        if (null != row.getLong("entryentity.id")) {
            sourceorderentryid = row.getLong("entryentity.id");
        }
        if (null != row.getLong("sourcebilltype")) {
            sourcebilltype = row.getLong("sourcebilltype");
        }
        order.setSourcebillid(sourcebillid);
        order.setSourceseq(sourceseq);
        order.setSourcebillentryid(sourcebillentryid);
        order.setSourceorderid(sourceorderid);
        order.setSourceorderentryid(sourceorderentryid);
        order.setSourcebilltype(sourcebilltype);
        Long auxiliary = row.getLong("auxiliary");
        if (null == auxiliary) {
            auxiliary = 0L;
        }
        order.setAuxiliary(auxiliary);
        Long configure = row.getLong("configure");
        if (null == configure) {
            configure = 0L;
        }
        order.setConfigure(configure);
        Long tracknumber = row.getLong("tracknumber");
        if (null == tracknumber) {
            tracknumber = 0L;
        }
        order.setTracknumber(tracknumber);
        BigDecimal orderqty = row.getBigDecimal("orderqty");
        if (null == orderqty) {
            orderqty = BigDecimal.ZERO;
        }
        order.setOrderqty(orderqty);
        Long sourceunit = row.getLong("sourceunit");
        if (null == sourceunit) {
            sourceunit = 0L;
        }
        if (null == baseunit) {
            baseunit = 0L;
        }
        order.setBaseUnit(baseunit);
        order.setSourceunit(sourceunit);
        Date requireDate = row.getDate("demanddate");
        order.setRequireDate(requireDate);
        order.setMergeKey(row.getString("mergekey"));
        return order;
    }

    /**
     * The selected entry ids, under "mpsnewcalc" + ctxId + "_entryid"; for example, "11,12" gives
     * [11, 12].
     */
    private List<Long> getUnscheduDataEntryIds(){
        return MPSScheduleUtils.getCalcIds(env.getCtxId(), "_entryid");
    }

    /**
     * Walks one line's results in order. Results without a begin date that are not details are
     * folded into the exception of the most recent kept result that has a begin date. If no such
     * result exists yet, they are dropped. Detail results are kept but never become the merge
     * target.
     */
    private void addScheduleResult(List<ScheduleResult> scheduleResult) {
        // 合并相同细单过程中产生的异常信息
        ScheduleResult previousNonNullResult = null;
        
        for (ScheduleResult result : scheduleResult) {
            Date scheduleBeginDate = result.getScheduleBeginDate();
            Boolean isDetail = result.getDetail();
            // getDetail must be non-null, since ! unboxes it.
            if (null == scheduleBeginDate && ! isDetail) {
                String exception = result.getException();
                if (previousNonNullResult != null && StringUtils.isNotEmpty(exception)) {
                    String prevException = previousNonNullResult.getException();
                    if (StringUtils.isNotEmpty(prevException)) {
                        // Messages are joined with "; "; for example, a previous "A" and a current
                        // "B" give "A; B".
                        String newException = prevException + "; " + exception;
                        // Cuts the merged text to its first 250 characters, the database field
                        // length noted below.
                        if (newException.length() > 250) {
                            newException = newException.substring(0, 250); // 确保不超过数据库字段长度
                        }
                        previousNonNullResult.setException(newException);
                    } else {
                        // prevException为空，直接使用当前异常
                        previousNonNullResult.setException(exception);
                    }
                }
                // 没有可合并的结果或exception为空时，直接跳过
            } else {
                // 明细结果或有开始时间的结果，添加到结果集
                schedule.add(result);
                // Only a result with a begin date becomes the target for later merges; detail
                // results leave the target unchanged.
                if (scheduleBeginDate != null) {
                    // 只有在scheduleBeginDate不为空时，才更新previousNonNullResult
                    previousNonNullResult = result;
                }
            }
        }
    }

}
