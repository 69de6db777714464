/*
 * Runs a scheduling calculation for a program that needs the result back before it continues. It
 * resolves a parameter config, looks up the plan scheme definition, builds a CalculationContext
 * and a parameter map, and passes them to CalculationEngine.execute, which returns a calculation
 * log ID. The calling thread then rereads that pfcs_calculate_log row every three seconds until
 * its status leaves A and B or ten minutes pass. Only when the final status is C does it return
 * solutions: an unsaved run's are the solutionList the engine left on the context; a saved run's
 * are loaded from every pfcs_schedule_solution whose calnum equals the log ID and mapped into
 * Solution, SchedulingResult, Order and UnScheduledOrder objects. Set the fields through the
 * setters before calling scheduleAndReturn.
 */
package kd.mmc.pfcs.service.scheduling.task.start;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;
import kd.mmc.pfcs.service.scheduling.service.CapacityAdjustService;
import kd.mmc.pfcs.service.scheduling.service.ScheduleParamService;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.CalculationEngine;

/**
 * API调用方使用的排产启动器
 *
 * <p>通过编程方式发起排产运算，等待运算完成后返回排产方案。</p>
 *
 * <p>典型调用方式：
 * <pre>{@code
 * SchedulingApiStarter starter = new SchedulingApiStarter();
 * starter.setParamId(XXX);                    // 设置排产参数集ID
 * starter.setBaseParamModel(baseModel);        // 设置基础参数模型
 * starter.setOrders(orderList);                // 设置待排产订单
 * List<Solution> result = starter.scheduleAndReturn();
 * }</pre>
 *
 * @see CalculationEngine#execute(CalculationContext)
 */
public class SchedulingApiStarter {

    /**
     * Logs the log ID when the run is triggered and again when it completes, so a caller's request
     * can be matched to its calculation log row.
     */
    private static final Log logger = LogFactory.getLog(SchedulingApiStarter.class);

    /** 轮询间隔（毫秒） */
    private static final long POLL_INTERVAL_MS = 3000;
    /** 最大等待时间（秒） */
    private static final long POLL_MAX_WAIT_SECONDS = 600;

    /** 排产参数集ID（schedulingParamConfig 为空时使用） */
    private Long paramId;
    /** 排产参数集（直接传入，优先于paramId） */
    private SchedulingParamConfig schedulingParamConfig;
    /** 排产基础参数模型（传入后自动构建容量调整规则） */
    private ScheduleBaseParamModel baseParamModel;
    /** 待排产订单 */
    private List<Order> orders;
    /** 是否保存排产结果 */
    private boolean saveResult = false;

    /**
     * 发起排产并等待完成，返回排产方案列表
     *
     * <p>流程：
     * <ol>
     *     <li>加载排产参数集（通过ScheduleParamService）</li>
     *     <li>查找排产方案定义</li>
     *     <li>构建CalculationContext并注入参数</li>
     *     <li>调用CalculationEngine.execute()异步触发</li>
     *     <li>轮询calculate_log状态直到完成</li>
     *     <li>返回排产结果（未保存时取引擎留在上下文中的方案，保存时从solution表加载）</li>
     * </ol>
     *
     * @return 排产方案列表，如果排产失败抛出异常
     * @throws IllegalArgumentException 参数校验失败
     * @throws RuntimeException         排产执行异常
     */
    public List<Solution> scheduleAndReturn() {
        // 1. 解析排产参数集
        SchedulingParamConfig config = resolveConfig();

        // 2. 查找排产方案定义
        long planSchemeId = config.getPlanSchId();
        // The definition's number and name are read into the context, so the lookup happens before
        // anything is sent to the engine.
        DynamicObject prodschedulplandef = QueryServiceHelper.queryOne("pfcs_prodschedulplandef",
                "id,number,name",
                new QFilter[]{new QFilter("id", "=", planSchemeId)});
        // A missing definition stops the call with IllegalArgumentException before any calculation
        // is started or logged.
        if (prodschedulplandef == null) {
            throw new IllegalArgumentException("排产计划方案定义不存在，ID: " + planSchemeId);
        }

        // 3. 构建CalculationContext
        CalculationContext calculationContext = new CalculationContext.Builder()
                .planSchemeEntity("pfcs_prodschedulplandef")
                .planSchemeNumber(prodschedulplandef.getString("number"))
                .planSchemeId(planSchemeId)
                .planSchemeName(prodschedulplandef.getString("name"))
                .bizSchemeId(config.getScheduleBusinessPlanId())
                .logEntity("pfcs_calculate_log")
                .orgId(config.getCreateOrgId())
                .build();

        // 4. 构建参数并注入
        Map<String, Object> params = buildCalculationParams(config);
        // 如果不保存结果，注入skipSave标记
        if (!saveResult) {
            // With saveResult at its default false, the map gets skipSave=TRUE next to the keys
            // from buildCalculationParams. With saveResult true the key is left out altogether
            // rather than set to FALSE.
            params.put("skipSave", Boolean.TRUE);
        }
        // The map is handed over before execute, so every key, skipSave included, must already be
        // in it at this point.
        calculationContext.setParams(params);

        // 5. 异步触发排产运算
        long logId = CalculationEngine.execute(calculationContext);
        // The returned log ID is the only link to the run from here on: it selects the log row
        // while polling and is the calnum filter when solutions are loaded.
        logger.info("排产运算已异步触发，运算日志ID：" + logId);

        // 6. 轮询等待运算完成
        String calcStatus = pollLogStatus(logId);

        // Any finished status other than C becomes a RuntimeException that carries the log ID and
        // the status, and no solutions are loaded.
        if (!"C".equals(calcStatus)) {
            throw new RuntimeException("排产运算未成功完成，运算日志ID：" + logId + "，状态：" + calcStatus);
        }

        logger.info("排产运算完成，运算日志ID：" + logId);

        // 7. 未保存时返回引擎留在上下文中的方案，否则从solution表加载排产结果并返回
        if (!saveResult) {
            return (List<Solution>) calculationContext.getParams().get("solutionList");
        }
        return loadSolutionsByLogId(logId);
    }

    /**
     * 解析排产参数集（优先使用schedulingParamConfig，其次通过paramId加载）
     */
    private SchedulingParamConfig resolveConfig() {
        // 优先使用直接传入的配置对象
        if (schedulingParamConfig != null) {
            // A config passed in directly wins even when paramId is also set; in that case paramId
            // is ignored.
            return schedulingParamConfig;
        }
        // 通过paramId加载
        if (paramId == null) {
            // Both sources missing fails here, before any database query.
            throw new IllegalArgumentException("paramId 和 schedulingParamConfig 不能同时为空");
        }
        ScheduleParamService scheduleParamService = new ScheduleParamService();
        // A fresh service is created on every call, and a null result for an unknown ID is turned
        // into IllegalArgumentException below.
        SchedulingParamConfig config = scheduleParamService.getScheduleParamById(paramId);
        if (config == null) {
            throw new IllegalArgumentException("排产参数集不存在，ID: " + paramId);
        }
        return config;
    }

    /**
     * 构建排产算法所需的计算参数
     * <p>参数键名：
     * <ul>
     *     <li>"SchedulingParamConfig" → SchedulingParamConfig</li>
     *     <li>"ProductionCapacityRule" → ProductionCapacityRule（仅当baseParamModel不为空时）</li>
     *     <li>"orders" → List&lt;Order&gt;</li>
     * </ul>
     */
    private Map<String, Object> buildCalculationParams(SchedulingParamConfig config) {
        Map<String, Object> params = new HashMap<>(16);
        // The key strings are the ones the algorithm side reads, and the config is always present.
        params.put("SchedulingParamConfig", config);

        // 构建容量调整规则
        if (baseParamModel != null) {
            // The capacity rule is computed and added only when a base model was set. Without one
            // the map has no ProductionCapacityRule key at all.
            CapacityAdjustService capacityAdjustService = new CapacityAdjustService();
            ProductionCapacityRule rule = capacityAdjustService.getCapacityAdjust(baseParamModel);
            params.put("ProductionCapacityRule", rule);
        }

        // 直接传入的订单列表
        params.put("orders", orders);

        // The returned HashMap is mutable, which lets scheduleAndReturn add skipSave afterwards.
        // The orders key is always present, even when it maps to null.
        return params;
    }

    /**
     * 轮询运算日志状态直到完成或超时
     *
     * @param logId 运算日志ID
     * @return 最终状态码（C=成功）
     */
    private String pollLogStatus(long logId) {
        // Built once and reused for every read, because the log ID never changes while polling.
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", logId)};
        long start = System.currentTimeMillis();

        try {
            while (true) {
                // Each pass reads only the calculatestatus column. A missing row (null) counts as
                // unfinished, so polling goes on until the timeout.
                DynamicObject logDyn = QueryServiceHelper.queryOne(
                        "pfcs_calculate_log", "calculatestatus", filters
                );
                if (logDyn != null) {
                    String status = logDyn.getString("calculatestatus");
                    // A、B 为未完成状态，其余状态视为运算结束
                    if (!"A".equals(status) && !"B".equals(status)) {
                        // The first status that is neither A nor B is returned as it is, and the
                        // caller decides whether it means success.
                        return status;
                    }
                }

                // 超时检查
                long elapsed = System.currentTimeMillis() - start;
                // The limit is checked after each read, so a status that finishes just before the
                // deadline is still seen. The limit is 600 s × 1000 = 600000 ms, and with a 3000
                // ms pause that comes to about 200 reads before the timeout exception.
                if (elapsed > POLL_MAX_WAIT_SECONDS * 1000) {
                    throw new RuntimeException("等待排产运算完成超时（" + POLL_MAX_WAIT_SECONDS + "秒），运算日志ID：" + logId);
                }

                // Blocks the calling thread for the whole wait, so scheduleAndReturn can hold its
                // thread for up to ten minutes.
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception, so code further up still
            // sees that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException("等待排产运算被中断", e);
        }
    }

    /**
     * 根据logId从solution表加载排产结果
     * <p>solution的calnum字段关联到calculate_log表的id。</p>
     *
     * @param logId 运算日志ID
     * @return 排产方案列表
     */
    private List<Solution> loadSolutionsByLogId(long logId) {
        // Loads whole solution records, including the entryentity and exceptionentry collections,
        // limited to the listed fields. The calnum filter returns every solution that run
        // produced, not just one.
        DynamicObject[] solutionDyns = BusinessDataServiceHelper.load(
                "pfcs_schedule_solution",
                "id,billno,fitness,scoredesc,calnum_id,"
                        + "entryentity.seq,entryentity.materiel,entryentity.scheduleline,"
                        + "entryentity.shitfclass,entryentity.scheduledate,entryentity.scheduleseq,"
                        + "entryentity.scheduleqty,entryentity.unit,entryentity.biztype,"
                        + "entryentity.productorg,entryentity.demandorg,entryentity.auxiliary,"
                        + "entryentity.tracknumber,entryentity.demanddate,entryentity.starttime,"
                        + "entryentity.endtime,entryentity.sourcebilltype,entryentity.sourcebillno,"
                        + "entryentity.sourcebillid,entryentity.sourceseq,entryentity.sourcebillentryid,"
                        + "entryentity.baseunit,entryentity.datasource,entryentity.orderqty,"
                        + "entryentity.sourceorderid,entryentity.sourceorderseq,entryentity.sourceorderentryid,"
                        + "exceptionentry.unscheduleorder,exceptionentry.exceptionmaterial,"
                        + "exceptionentry.exceptionmsg,exceptionentry.planseq",
                new QFilter[]{new QFilter("calnum", "=", logId)}
        );

        // Finding no solutions is not an error: a warning is logged and an empty, mutable list is
        // returned.
        if (solutionDyns == null || solutionDyns.length == 0) {
            logger.warn("未找到运算日志ID=" + logId + "对应的解决方案");
            return new ArrayList<>();
        }

        List<Solution> solutions = new ArrayList<>(solutionDyns.length);
        for (DynamicObject solutionDyn : solutionDyns) {
            Solution solution = new Solution();
            // ID and calNum are stored as strings. calNum is taken from logId rather than from the
            // loaded calnum_id field, and the filter makes the two equal.
            solution.setId(String.valueOf(solutionDyn.getPkValue()));
            solution.setCalNum(String.valueOf(logId));
            // A null fitness becomes 0.0. Otherwise the BigDecimal is turned into a double, which
            // can drop digits beyond double precision.
            solution.setFitness(solutionDyn.getBigDecimal("fitness") != null
                    ? solutionDyn.getBigDecimal("fitness").doubleValue() : 0.0);

            // 解析排产结果分录
            DynamicObjectCollection entries = solutionDyn.getDynamicObjectCollection("entryentity");
            List<SchedulingResult> results = new ArrayList<>();
            // A null entry collection leaves results empty rather than null.
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    SchedulingResult result = new SchedulingResult();
                    result.setSeq(entry.getInt("seq"));
                    // Base data references are read through their .id subfield, so each of these
                    // setters gets the referenced record's ID.
                    result.setProductionLineId(entry.getLong("scheduleline.id"));
                    result.setShiftId(entry.getLong("shitfclass.id"));
                    result.setScheduleDate(entry.getDate("scheduledate"));
                    result.setScheduleSeq(entry.getInt("scheduleseq"));
                    result.setScheduleQty(entry.getBigDecimal("scheduleqty"));
                    result.setScheduleStartTime(entry.getDate("starttime"));
                    result.setScheduleEndTime(entry.getDate("endtime"));
                    // productorg.id is used twice: here as the result's creatorgid and below as
                    // the order's product org.
                    result.setCreatorgid(entry.getLong("productorg.id"));

                    // 构建关联的Order对象
                    Order order = new Order();
                    // Every entry gets its own new Order built from the stored fields. Its ID
                    // comes from the sourceorderid reference, while sourcebillid goes into
                    // SourceBillId.
                    order.setId(entry.getLong("sourceorderid.id"));
                    order.setMaterielId(entry.getLong("materiel.id"));
                    order.setSourceUnitId(entry.getLong("unit.id"));
                    order.setBaseUnitId(entry.getLong("baseunit.id"));
                    order.setProductOrgId(entry.getLong("productorg.id"));
                    order.setDemandOrgId(entry.getLong("demandorg.id"));
                    order.setAuxiliary(entry.getLong("auxiliary.id"));
                    order.setTrackNumber(entry.getLong("tracknumber.id"));
                    order.setDemandDate(entry.getDate("demanddate"));
                    order.setSourceBillType(entry.getString("sourcebilltype"));
                    order.setSourceBillNo(entry.getString("sourcebillno"));
                    order.setSourceBillId(entry.getLong("sourcebillid"));
                    order.setSourceSeq(entry.getInt("sourceseq"));
                    order.setSourcebillEntryId(entry.getLong("sourcebillentryid"));
                    order.setOrderQty(entry.getBigDecimal("orderqty"));
                    order.setSourceOrderSeq(entry.getInt("sourceorderseq"));
                    // EntryId takes sourceorderentryid, while SourcebillEntryId above takes
                    // sourcebillentryid. The two pairs of source fields are kept apart.
                    order.setEntryId(entry.getLong("sourceorderentryid"));

                    result.setOrder(order);
                    results.add(result);
                }
            }
            // Always a non-null list, empty when there were no entries.
            solution.setSchedulingResults(results);

            // 解析异常分录
            DynamicObjectCollection exceptions = solutionDyn.getDynamicObjectCollection("exceptionentry");
            List<UnScheduledOrder> unScheduledOrders = new ArrayList<>();
            if (exceptions != null) {
                for (DynamicObject exceptionEntry : exceptions) {
                    Order exOrder = new Order();
                    // Exception rows fill only the unscheduled order's ID, material and bill
                    // number. All other Order fields stay at their defaults.
                    exOrder.setId(exceptionEntry.getLong("unscheduleorder.id"));
                    exOrder.setMaterielId(exceptionEntry.getLong("exceptionmaterial.id"));
                    exOrder.setSourceBillNo(exceptionEntry.getString("unscheduleorder.billno"));

                    UnScheduledOrder unOrder = new UnScheduledOrder(exOrder);
                    unOrder.setExceptionMessage(exceptionEntry.getString("exceptionmsg"));
                    unOrder.setPlanSeq(exceptionEntry.getInt("planseq"));

                    unScheduledOrders.add(unOrder);
                }
            }
            // Like the results, this is always a non-null list.
            solution.setUnScheduleOrders(unScheduledOrders);

            solutions.add(solution);
        }

        return solutions;
    }

    // ==================== Getter / Setter ====================

    public Long getParamId() {
        return paramId;
    }

    /**
     * Used only when no SchedulingParamConfig has been set.
     */
    public void setParamId(Long paramId) {
        this.paramId = paramId;
    }

    public SchedulingParamConfig getSchedulingParamConfig() {
        return schedulingParamConfig;
    }

    /**
     * Takes precedence over paramId whenever it is non-null.
     */
    public void setSchedulingParamConfig(SchedulingParamConfig schedulingParamConfig) {
        this.schedulingParamConfig = schedulingParamConfig;
    }

    public ScheduleBaseParamModel getBaseParamModel() {
        return baseParamModel;
    }

    /**
     * Leaving this null means the parameter map has no capacity rule.
     */
    public void setBaseParamModel(ScheduleBaseParamModel baseParamModel) {
        this.baseParamModel = baseParamModel;
    }

    public List<Order> getOrders() {
        return orders;
    }

    /**
     * Stored by reference and put into the parameter map as is.
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    public boolean isSaveResult() {
        return saveResult;
    }

    /**
     * The default false adds skipSave to the calculation parameters; true leaves that key out.
     */
    public void setSaveResult(boolean saveResult) {
        this.saveResult = saveResult;
    }
}
