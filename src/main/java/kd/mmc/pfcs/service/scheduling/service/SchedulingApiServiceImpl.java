/*
 * Runs one production scheduling request, given as a loosely typed map, and returns a map
 * response. schedule checks the request and resolves the production org, start date and plan days
 * from the request, falling back to the plan scheme row. It then either validates orders supplied
 * by the caller or triggers a pending-order calculation, polls its log until it finishes and reads
 * the resulting orders. Orders are grouped by org, bound to Order objects through a JSON round
 * trip and handed to a SchedulingApiStarter; the first returned Solution is flattened into result
 * maps and can be saved as a schedule plan. Any IllegalArgumentException becomes a parameter-error
 * response and any other exception an execution-error response.
 */
package kd.mmc.pfcs.service.scheduling.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;
import kd.mmc.pfcs.common.service.ISchedulingApiService;
import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;
import kd.mmc.pfcs.service.scheduling.task.start.SchedulingApiStarter;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.CalculationEngine;

/**
 * 排产API编排服务实现类
 */
public class SchedulingApiServiceImpl implements ISchedulingApiService {

    private static final Log logger = LogFactory.getLog(SchedulingApiServiceImpl.class);

    /**
     * Request map keys read by schedule; KEY_PRODUCT_ORGS is the older list form, of which only
     * the first positive entry is used.
     */
    private static final String KEY_PRODUCT_ORGS = "productOrgs";
    private static final String KEY_PRODUCT_ORG = "productOrg";
    private static final String KEY_START_DATE = "startDate";
    private static final String KEY_PLAN_DAYS = "planDays";
    private static final String KEY_PLAN_SCHEME_ID = "planSchemeId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_SCHEDULING_PARAM_CONFIG = "schedulingParamConfig";
    private static final String KEY_ORDERS = "orders";
    private static final String KEY_SAVE_RESULT = "saveResult";
    /**
     * Keys of each entry in the calNums list of the success response.
     */
    private static final String KEY_ORG_ID = "orgId";
    private static final String KEY_CAL_NUM = "calNum";
    private static final String KEY_SOLUTION_ID = "solutionId";

    /**
     * Tried in this order by toDate. The patterns with a time part come first because
     * SimpleDateFormat.parse(String) accepts a string whose beginning matches, so "yyyy-MM-dd"
     * would also accept a value that has a time and silently drop the time.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd"
    };

    /**
     * Upper bound for pollLogStatus, compared against elapsed milliseconds as 300 * 1000L = 300000
     * ms, with one status query per second in between.
     */
    private static final int POLL_LOG_MAX_WAIT_SECONDS = 300;

    /**
     * Only planSchemeId is mandatory; every other input has a fallback. Exceptions raised anywhere
     * in the flow are turned into a failure map instead of propagating.
     */
    @Override
    public Map<String, Object> schedule(Map<String, Object> request) {
        try {
            validateRequest(request);

            // toLong turns a non-numeric string into a NumberFormatException, which is an
            // IllegalArgumentException and is therefore reported through the parameter-error
            // branch.
            final Long planSchemeId = toLong(request.get(KEY_PLAN_SCHEME_ID));

            // 从排产方案取 生产组织("produceorg_id")、排产天数("plandays")、订单业务方案("orderbusinessplan_id")
            final SchemeBasicParams schemeParams = fetchSchemeBasicParams(planSchemeId);

            // productOrg 优先取新单值，兼容旧 productOrgs 列表；如果为空则从方案中取
            Long productOrg = toLong(request.get(KEY_PRODUCT_ORG));
            // The org is resolved in this order: the single productOrg value, then the first
            // positive entry of the legacy productOrgs list, then produceorg_id from the scheme.
            // Non-positive values count as absent at each step, e.g. productOrg=0 with
            // productOrgs=[0, 2001] resolves to 2001 because toLongList drops the 0.
            if (productOrg == null || productOrg <= 0) {
                List<Long> oldOrgs = toLongList(request.get(KEY_PRODUCT_ORGS));
                if (!oldOrgs.isEmpty()) {
                    productOrg = oldOrgs.get(0);
                }
            }
            if (productOrg == null || productOrg <= 0) {
                productOrg = schemeParams.produceOrgId;
            }
            if (productOrg == null || productOrg <= 0) {
                throw new IllegalArgumentException("生产组织[" + KEY_PRODUCT_ORG + "]不能为空，且排产计划方案中未配置生产组织");
            }
            // Only one org is scheduled per call; this singleton list drives both validateOrders
            // and the scheduling loop.
            final List<Long> productOrgs = Collections.singletonList(productOrg);

            // Numbers are read as epoch milliseconds and strings through DATE_PATTERNS; an
            // unparseable string aborts with a parameter error.
            Date startDate = toDate(request.get(KEY_START_DATE));
            if (startDate == null) {
                startDate = new Date();
                logger.info("排产开始日期未传入，取当前时间：" + startDate);
            }
            // planDays：优先用传入值，为0或负数则从方案中取
            int planDays = 0;
            Object planDaysObj = request.get(KEY_PLAN_DAYS);
            // Only a Number is accepted here; a planDays sent as a string such as "7" is ignored
            // and the scheme's plandays is used instead.
            if (planDaysObj instanceof Number && ((Number) planDaysObj).intValue() > 0) {
                planDays = ((Number) planDaysObj).intValue();
            } else {
                planDays = schemeParams.planDays;
            }
            if (planDays <= 0) {
                throw new IllegalArgumentException("计划编制天数[" + KEY_PLAN_DAYS + "]未传入，且排产计划方案中未配置计划编制天数");
            }

            // 待排产订单
            List<Map<String, Object>> rawOrders = (List<Map<String, Object>>) request.get(KEY_ORDERS);
            // Set when orders come from the calculation, so validateOrders is skipped; those maps
            // were already filtered by convertUnScheduledOrderDynsToMaps and each carries a
            // non-zero productOrgId.
            boolean ordersFromDataSource = false;
            if (rawOrders == null || rawOrders.isEmpty()) {
                // 通过上面取好的 productOrg（可能来自参数/列表/方案）和方案中的 orderbusinessplan_id 进行计算
                rawOrders = fetchDemandOrders(planSchemeId, productOrg, schemeParams);
                if (rawOrders.isEmpty()) {
                    throw new IllegalArgumentException("根据排产计划方案未获取到待排产订单数据");
                }
                ordersFromDataSource = true;
                logger.info("从排产计划方案数据源获取到待排产订单数量：" + rawOrders.size());
            }

            // Each caller-supplied order must name an org equal to the resolved productOrg,
            // otherwise the whole request fails.
            if (!ordersFromDataSource) {
                validateOrders(rawOrders, productOrgs);
            }

            // userId 为空时，从当前请求上下文获取
            Long userId = toLong(request.get(KEY_USER_ID));
            if (userId == null || userId <= 0) {
                // The user id matters for resolveConfig when no override config is given.
                userId = RequestContext.get().getCurrUserId();
            }
            // Only a real Boolean true enables saving; a string "true" or any other value leaves
            // it false.
            boolean saveResult = Boolean.TRUE.equals(request.get(KEY_SAVE_RESULT));

            // An override that already is a SchedulingParamConfig is used as is; a map is bound
            // through JSON. When present, it replaces the workbench lookup for every org.
            SchedulingParamConfig overrideConfig = convertObject(
                    request.get(KEY_SCHEDULING_PARAM_CONFIG), SchedulingParamConfig.class);

            // Orders are grouped by their own productOrgId; groups for orgs outside productOrgs
            // are built but never visited by the loop below.
            Map<Long, List<Map<String, Object>>> ordersByOrg = groupOrdersByOrg(rawOrders);

            List<Map<String, Object>> allResults = new ArrayList<>();
            List<Map<String, Object>> allUnScheduled = new ArrayList<>();
            // Sums the fitness of each org's best solution, while scoreDescs joins their
            // descriptions, e.g. two orgs give "orgId=1001:descA; orgId=1002:descB".
            double totalFitness = 0.0;
            StringBuilder scoreDescs = new StringBuilder();
            
            ScheduleParamService paramService = new ScheduleParamService();
            // 按组织数预估容量
            List<Map<String, Object>> calNums = new ArrayList<>(productOrgs.size());

            for (Long orgId : productOrgs) {
                List<Map<String, Object>> orgOrders = ordersByOrg.getOrDefault(orgId, Collections.emptyList());
                if (orgOrders.isEmpty()) {
                    continue;
                }

                // The returned config is changed by the setters that follow; with an override,
                // this is the caller's own object.
                SchedulingParamConfig config = resolveConfig(overrideConfig, paramService, orgId, userId, planSchemeId);
                config.setStartDate(startDate);
                config.setPlanDays(planDays);
                // The end date is the start date plus planDays days via DateUtils.addDay, so
                // planDays=7 ends one week after the start.
                config.setEndDate(DateUtils.addDay(startDate, planDays));
                config.setCreateOrgId(orgId);
                // planSchId is only overwritten for a positive scheme id, so the baseModel below
                // otherwise reads the config's own value.
                if (planSchemeId != null && planSchemeId > 0) {
                    config.setPlanSchId(planSchemeId);
                }

                // The base model repeats the org, dates and scheme, and takes the user option from
                // the resolved config.
                ScheduleBaseParamModel baseModel = new ScheduleBaseParamModel();
                baseModel.setProductOrg(orgId);
                baseModel.setUserOptId(config.getUserOptId());
                baseModel.setStartDate(startDate);
                baseModel.setPlanDays(planDays);
                baseModel.setPlanScheme(config.getPlanSchId());

                // convertOrders binds each map through JSON, so keys must use Order property names
                // such as materielId and orderQty.
                List<Order> orders = convertOrders(orgOrders);

                SchedulingApiStarter starter = new SchedulingApiStarter();
                starter.setSchedulingParamConfig(config);
                starter.setBaseParamModel(baseModel);
                starter.setOrders(orders);
                starter.setSaveResult(saveResult);

                // Only the first solution is used as the best; a null or empty list leaves this
                // org out of every part of the response.
                List<Solution> solutions = starter.scheduleAndReturn();

                if (solutions == null || solutions.isEmpty()) {
                    continue;
                }
                Solution best = solutions.get(0);

                allResults.addAll(convertSchedulingResults(best.getSchedulingResults()));
                allUnScheduled.addAll(convertUnScheduledOrders(best.getUnScheduleOrders()));
                totalFitness += best.getFitness();
                // The separator goes only between entries, never before the first.
                if (scoreDescs.length() > 0) {
                    scoreDescs.append("; ");
                }
                scoreDescs.append("orgId=").append(orgId)
                        .append(":").append(best.getScoreDesc());

                // Saving needs a non-empty calNum: it is parsed to a long, the matching
                // pfcs_schedule_solution row is looked up, and that solution is copied into a
                // schedule plan by ScheduleBenchHelper.
                if (saveResult && best.getCalNum() != null && !best.getCalNum().isEmpty()) {
                    try {
                        // 按 calnum 查询 pfcs_schedule_solution 的主键
                        long calNum = Long.parseLong(best.getCalNum());
                        QFilter[] calNumFilter = new QFilter[]{ new QFilter("calnum", "=", calNum) };
                        List<Object> solutionIds = QueryServiceHelper.queryPrimaryKeys(
                                "pfcs_schedule_solution", calNumFilter, "", -1);
                        // If no solution row matches the calNum, nothing is saved and no error is
                        // raised.
                        if (!solutionIds.isEmpty()) {
                            // Only the first primary key is used if several rows share the calNum.
                            long solutionId = Long.parseLong(solutionIds.get(0).toString());
                            // A null scheme id is passed as 0, and the last argument is always 0.
                            long paramIdForSave = planSchemeId != null ? planSchemeId : 0L;
                            OperationResult saveOpResult = ScheduleBenchHelper.saveSchedulePlanBySolution(
                                    solutionId, orgId, paramIdForSave, 0L);
                            // A null result counts as success; only an explicit failure is thrown,
                            // and that exception is caught just below and wrapped again, so the
                            // final message carries both prefixes.
                            if (saveOpResult != null && !saveOpResult.isSuccess()) {
                                logger.warn("排产计划保存失败：" + saveOpResult.getMessage());
                                throw new RuntimeException("排产计划保存失败：" + saveOpResult.getMessage());
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure in the save path ends the whole request; results already
                        // gathered for earlier orgs are dropped because the outer catch returns
                        // only a failure response.
                        logger.error("将 pfcs_schedule_solution 复制到 pfcs_schedulplan_s 失败", ex);
                        throw new RuntimeException("将排产方案保存为排产计划失败：" + ex.getMessage(), ex);
                    }
                }

                // 组织、运算号与 solutionId 一起返回
                Map<String, Object> calNumItem = new HashMap<>(4);
                // calNum is returned as the solution's string value and solutionId as
                // best.getId(), whether or not saveResult was set.
                calNumItem.put(KEY_ORG_ID, orgId);
                calNumItem.put(KEY_CAL_NUM, best.getCalNum());
                calNumItem.put(KEY_SOLUTION_ID, best.getId());
                calNums.add(calNumItem);
            }

            return buildSuccessResponse(allResults, allUnScheduled,
                    totalFitness, scoreDescs.toString(), calNums);

        } catch (IllegalArgumentException e) {
            // Covers validation failures and also NumberFormatException from toLong, since it
            // extends IllegalArgumentException.
            logger.error("排产API参数错误：", e);
            return buildFailResponse("参数错误：" + e.getMessage());
        } catch (Exception e) {
            logger.error("排产API执行异常：", e);
            return buildFailResponse("排产执行异常：" + e.getMessage());
        }
    }

    /**
     * Returns either the caller's override or the workbench default saved for this org, user and
     * scheme; a missing default is a parameter error naming both ids.
     */
    private SchedulingParamConfig resolveConfig(SchedulingParamConfig overrideConfig,
                                                 ScheduleParamService paramService,
                                                 Long orgId, Long userId, Long planSchemeId) {
        if (overrideConfig != null) {
            return overrideConfig;
        }
        SchedulingParamConfig config = paramService.getScheduleParamByOrgAndUser(orgId, userId, planSchemeId);
        if (config == null) {
            throw new IllegalArgumentException(
                    "找不到生产组织[" + orgId + "]用户[" + userId + "]的工作台默认排产参数，"
                            + "请先在工作台保存默认参数或显式传入 schedulingParamConfig");
        }
        return config;
    }

    /**
     * Checks only that planSchemeId is present; its numeric format is checked later by toLong.
     */
    private void validateRequest(Map<String, Object> request) {
        if (request == null || request.isEmpty()) {
            throw new IllegalArgumentException("请求不能为空");
        }
        // planSchemeId 必填（productOrg 和 planDays 可从方案中自动获取）
        Object planSchemeId = request.get(KEY_PLAN_SCHEME_ID);
        if (planSchemeId == null) {
            throw new IllegalArgumentException("排产计划方案ID[" + KEY_PLAN_SCHEME_ID + "]不能为空");
        }
    }

    /**
     * 从排产计划方案主表取基础参数：
     * - produceorg_id (生产组织)
     * - plandays (计划编制天数)
     * - orderbusinessplan_id (订单业务方案ID)
     */
    private static class SchemeBasicParams {
        /**
         * schedule treats zero or negative produceOrgId and planDays as unset; orderbusinessplanId
         * is passed on as is.
         */
        long produceOrgId;
        int planDays;
        long orderbusinessplanId;
    }

    private SchemeBasicParams fetchSchemeBasicParams(Long planSchemeId) {
        // The definition row is found through its parentplan field, unlike fetchDemandOrders,
        // which filters pfcs_prodschedulplandef by id.
        QFilter[] filters = new QFilter[]{new QFilter("parentplan", "=", planSchemeId)};
        DynamicObject paramDyn = QueryServiceHelper.queryOne(
                "pfcs_prodschedulplandef", "produceorg_id, plandays, orderbusinessplan_id", filters);
        // A missing row aborts as a parameter error before any org or plan-days fallback is tried.
        if (paramDyn == null) {
            throw new IllegalArgumentException("排产计划方案[" + planSchemeId + "]未找到对应的排产参数配置，请先在工作台保存排产参数（pfcs_schedule_paramadjust）");
        }
        
        SchemeBasicParams params = new SchemeBasicParams();
        params.produceOrgId = paramDyn.getLong("produceorg_id");
        params.planDays = paramDyn.getInt("plandays");
        // ⚠️ 注意：orderbusinessplan_id 直接在主表上，不在 entryentity 里
        params.orderbusinessplanId = paramDyn.getLong("orderbusinessplan_id");
        return params;
    }

    // ===================== 获取待排产订单数据 =====================

    /**
     * 从待排产运算结果表获取数据（直接执行运算并等待完成）：
     * <ol>
     *   <li>从排产计划方案主表取 "number"、"name"，从方案基础参数取 orderbusinessplan_id</li>
     *   <li>构建 CalculationContext，执行运算并轮询运算日志状态</li>
     *   <li>运算完成后，查询 pfcs_unscheduledorders 结果表获取待排产订单</li>
     * </ol>
     *
     * @param planSchemeId  排产计划方案 ID（用于取 number 和 name 构建 context）
     * @param productOrgId  生产组织ID
     * @param schemeParams  排产计划方案基础参数
     * @return 待排产订单数据列表，每项为 Map（key 对应 Order 字段名），若无数据返回空列表
     */
    private List<Map<String, Object>> fetchDemandOrders(
            Long planSchemeId, Long productOrgId, SchemeBasicParams schemeParams) {

        // 1. 取排产计划方案主表（使用 number 字段，不是 billno）
        // 筛选：ID相等 AND 数据源是否参与运算="1"
        QFilter qFilter = new QFilter("id", "=", planSchemeId);
        // The entry filter means the header is found only if at least one data source entry has
        // isjoincal set to "1".
        qFilter.and(new QFilter("entryentity.isjoincal", "=", "1"));

        DynamicObject schemeDyn = QueryServiceHelper.queryOne(
                "pfcs_prodschedulplandef",
                "number, name",
                new QFilter[]{qFilter});
        // Returning an empty list lets schedule raise its "no pending orders" parameter error.
        if (schemeDyn == null) {
            // 排产计划方案明细表中未选择任何参与运算的数据源
            logger.info("排产计划方案[" + planSchemeId + "]中未找到参与运算的数据源，跳过待排产订单获取");
            return new ArrayList<>();
        }

        // 从传入的方案基础参数中取 orderbusinessplan_id
        long bizSchemeId = schemeParams.orderbusinessplanId;

        // 2. 构建 CalculationContext 并直接执行
        long orgId = productOrgId;
        // The context ties the calculation to the org, the scheme and its order business scheme,
        // and names pfcs_calculate_log as the log entity whose row pollLogStatus later reads.
        CalculationContext calculationContext = new CalculationContext.Builder()
                .orgId(orgId)
                .planSchemeEntity("pfcs_prodschedulplandef")
                .planSchemeNumber(schemeDyn.getString("number"))
                .planSchemeId(planSchemeId)
                .planSchemeName(schemeDyn.getString("name"))
                .bizSchemeId(bizSchemeId)
                .logEntity("pfcs_calculate_log")
                .build();

        // 运算日志编号由编码规则生成
        // 使用表名创建实体对象，这样getNumber能正确识别实体类型
        DynamicObject calculateLog = ORM.create().newDynamicObject("pfcs_calculate_log");
        // The log number comes from the coding rule of the log entity, keyed by the org id as a
        // string; a null result falls back to a "PFCS-" number built from the current time in
        // milliseconds.
        String number = CodeRuleServiceHelper.getNumber("pfcs_calculate_log", calculateLog, Long.toString(orgId));
        if (number == null) {
            // 如果编号生成失败，使用默认编号
            number = "PFCS-" + System.currentTimeMillis();
        }
        calculationContext.setLogNumber(number);

        long logId;
        try {
            // execute returns the log id, which is used both for polling and as the ctxid of the
            // result rows; failures are rewrapped with the cause kept.
            logId = CalculationEngine.execute(calculationContext);
        } catch (Exception e) {
            throw new RuntimeException("执行待排产运算失败：" + e.getMessage(), e);
        }
        logger.info("待排产运算已触发，运算日志ID：" + logId);

        // 3. 轮询等待运算完成（calculatestatus 不为 "A"、"B" 表示运算结束，"C" 表示成功）
        String calcStatus = pollLogStatus(logId);
        // Any finished status other than "C" counts as failure, including a null status, which
        // pollLogStatus also returns as finished.
        if (!"C".equals(calcStatus)) {
            throw new RuntimeException("待排产运算未成功完成，运算日志ID：" + logId + "，状态：" + calcStatus);
        }

        // 4. 查询结果表：pfcs_unscheduledorders（待排产订单）
        // 从结果表中根据ctxid和productorg筛选待排产订单
        QFilter orderFilter = new QFilter("ctxid", "=", logId);
        // When reached from schedule, productOrgId is always positive, so this org filter always
        // applies there.
        if (productOrgId != null && productOrgId > 0) {
            orderFilter.and(new QFilter("productorg_id", "=", productOrgId));
        }
        DynamicObjectCollection orderDyns = QueryServiceHelper.query(
                "pfcs_unscheduledorders",
                "id, billno, materiel_id, productorg_id, orderqty, demanddate, demandorg_id, " +
                "sourcebillno, sourcebillid, sourceseq, sourcebillentryid, " +
                "baseunit_id, sourceunit_id, auxiliary_id, configure_id, tracknumber_id, " +
                "sourceentity_id, project_id, sourcebilltype_id,orderunscheduledqty,priority ",
                new QFilter[]{ orderFilter });

        logger.info("从 pfcs_unscheduledorders 获取到待排产订单数量（ctxid=" + logId + "）：" + (orderDyns == null ? 0 : orderDyns.size()));
        return convertUnScheduledOrderDynsToMaps(orderDyns);
    }

    /**
     * 轮询等待待排产运算完成（calculatestatus 不为 "A"、"B"），超时或中断时抛出异常。
     */
    private String pollLogStatus(long logId) {
        final QFilter[] filters = new QFilter[]{ new QFilter("id", "=", logId) };
        // A missing log row is treated like an unfinished run and retried. The timeout is checked
        // after each query, so the last query can run just past 300 seconds, giving about 300
        // queries one second apart before it fails.
        long start = System.currentTimeMillis();
        try {
            while (true) {
                DynamicObject logDyn = QueryServiceHelper.queryOne(
                        "pfcs_calculate_log", "calculatestatus", filters);
                if (logDyn != null) {
                    String status = logDyn.getString("calculatestatus");
                    // "A"、"B" 表示运算尚未结束，其他状态直接返回
                    if (!"A".equals(status) && !"B".equals(status)) {
                        return status;
                    }
                }
                if (System.currentTimeMillis() - start > POLL_LOG_MAX_WAIT_SECONDS * 1000L) {
                    throw new RuntimeException("等待待排产运算完成超时（" + POLL_LOG_MAX_WAIT_SECONDS + "秒），运算日志ID：" + logId);
                }
                Thread.sleep(1000L);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up the stack can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("等待待排产运算被中断", e);
        }
    }

    /**
     * 将 pfcs_unscheduledorders（待排产订单）结果表 DynamicObjectCollection 转换为 List<Map<String,Object>>。
     */
    private List<Map<String, Object>> convertUnScheduledOrderDynsToMaps(
            DynamicObjectCollection orderDyns) {
        if (orderDyns == null || orderDyns.isEmpty()) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> orders = new ArrayList<>(orderDyns.size());
        // A row is dropped if its material, org, order quantity or unscheduled quantity is zero or
        // missing; signum catches values such as 0.00 that equals(BigDecimal.ZERO) would not.
        for (DynamicObject dyn : orderDyns) {
            // ✅ 防御：materielId 缺失直接跳过（后续排产核心业务字段）
            long materielId = dyn.getLong("materiel_id");
            if (materielId == 0) {
                continue;
            }

            // productOrgId 同样必须存在
            long productOrgId = dyn.getLong("productorg_id");
            if (productOrgId == 0) {
                continue;
            }

            // ✅ 防御：订单数量为 0 或 orderQty/unscheduledQty 缺失的记录没有排产意义，过滤
            BigDecimal orderQty = dyn.getBigDecimal("orderqty");
            if (orderQty == null || orderQty.signum() == 0) {
                continue;
            }

            BigDecimal unscheduledQty = dyn.getBigDecimal("orderunscheduledqty");
            // 已经排产完成（数量已为0），跳过
            if (unscheduledQty == null || unscheduledQty.signum() == 0) {
                continue;
            }

            // Keys match Order property names for the JSON binding in convertOrders; note that
            // sourcebillEntryId uses a lowercase b, matching getSourcebillEntryId.
            Map<String, Object> orderMap = new HashMap<>(20); // 字段多，预估20个
            orderMap.put("id", dyn.getLong("id"));
            orderMap.put("materielId", materielId);
            orderMap.put("productOrgId", productOrgId);
            orderMap.put("orderQty", orderQty);
            // ✅ 使用未排产数量作为实际排产依据
            orderMap.put("unscheduledQty", unscheduledQty);

            // DynamicObject 日期字段为 java.util.Date，直接 put
            orderMap.put("demandDate", dyn.getDate("demanddate"));

            orderMap.put("demandOrgId", dyn.getLong("demandorg_id"));
            orderMap.put("sourceBillNo", dyn.getString("sourcebillno"));
            orderMap.put("sourceBillId", dyn.getLong("sourcebillid"));
            orderMap.put("sourceSeq", dyn.getInt("sourceseq"));

            orderMap.put("sourcebillEntryId", dyn.getLong("sourcebillentryid"));

            orderMap.put("baseUnitId", dyn.getLong("baseunit_id"));
            orderMap.put("sourceUnitId", dyn.getLong("sourceunit_id"));
            // auxiliary, configure and trackNumber hold ids under names without an Id suffix.
            orderMap.put("auxiliary", dyn.getLong("auxiliary_id"));
            orderMap.put("configure", dyn.getLong("configure_id"));
            orderMap.put("trackNumber", dyn.getLong("tracknumber_id"));
            
            orderMap.put("sourceEntity", dyn.getString("sourceentity_id"));

            orderMap.put("projectId", dyn.getLong("project_id"));
            orderMap.put("sourceBillType", dyn.getString("sourcebilltype_id"));
            orderMap.put("billNo", dyn.getString("billno"));
            orderMap.put("priority", dyn.getInt("priority"));
            orders.add(orderMap);
        }
        return orders;
    }

    /**
     * Fails at the first bad entry and reports its zero-based index. orderQty and demandDate are
     * checked only for presence, so a zero quantity passes.
     */
    private void validateOrders(List<Map<String, Object>> rawOrders, List<Long> productOrgs) {
        for (int i = 0; i < rawOrders.size(); i++) {
            Map<String, Object> item = rawOrders.get(i);
            if (item == null) {
                throw new IllegalArgumentException("订单[" + i + "]不能为空");
            }
            if (toLong(item.get("materielId")) == null) {
                throw new IllegalArgumentException("订单[" + i + "]物料ID[materielId]不能为空");
            }
            Long orgId = toLong(item.get("productOrgId"));
            if (orgId == null) {
                throw new IllegalArgumentException("订单[" + i + "]生产组织[productOrgId]不能为空");
            }
            // productOrgs holds the single resolved org, so each caller-supplied order must belong
            // to it.
            if (!productOrgs.contains(orgId)) {
                throw new IllegalArgumentException(
                        "订单[" + i + "]生产组织[" + orgId + "]不在请求的 productOrgs 范围内");
            }
            if (item.get("orderQty") == null) {
                throw new IllegalArgumentException("订单[" + i + "]订单数量[orderQty]不能为空");
            }
            if (item.get("demandDate") == null) {
                throw new IllegalArgumentException("订单[" + i + "]需求日期[demandDate]不能为空");
            }
        }
    }

    /**
     * The LinkedHashMap keeps groups in first-seen order; an order without productOrgId goes under
     * a null key.
     */
    private Map<Long, List<Map<String, Object>>> groupOrdersByOrg(List<Map<String, Object>> rawOrders) {
        Map<Long, List<Map<String, Object>>> map = new LinkedHashMap<>();
        for (Map<String, Object> order : rawOrders) {
            Long orgId = toLong(order.get("productOrgId"));
            map.computeIfAbsent(orgId, k -> new ArrayList<>()).add(order);
        }
        return map;
    }

    /**
     * Returns null for null input, the object itself when it already has the target type, and
     * otherwise a new object made by serializing to JSON and parsing into clazz.
     */
    private <T> T convertObject(Object source, Class<T> clazz) {
        if (source == null) {
            return null;
        }
        if (clazz.isInstance(source)) {
            return clazz.cast(source);
        }
        return JSON.parseObject(JSON.toJSONString(source), clazz);
    }

    /**
     * Null entries are skipped; each non-null map becomes a new Order through a JSON round trip,
     * so the caller's maps are not changed.
     */
    private List<Order> convertOrders(List<Map<String, Object>> rawList) {
        List<Order> orders = new ArrayList<>(rawList.size());
        for (Object raw : rawList) {
            if (raw == null) {
                continue;
            }
            Order order = JSON.parseObject(JSON.toJSONString(raw), Order.class);
            orders.add(order);
        }
        return orders;
    }

    /**
     * Flattens each result into a map that mixes order fields with line, unit, quantity, time and
     * shift fields; productOrgId comes from the result's creatorgid, not from the order. If the
     * order is null, only the result-level fields are present.
     */
    private List<Map<String, Object>> convertSchedulingResults(List<SchedulingResult> results) {
        if (results == null || results.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> items = new ArrayList<>(results.size());
        for (SchedulingResult result : results) {
            Map<String, Object> item = new HashMap<>(16);
            Order order = result.getOrder();
            if (order != null) {
                item.put("orderId", order.getId());
                item.put("sourceBillNo", order.getSourceBillNo());
                item.put("sourceBillId", order.getSourceBillId());
                item.put("sourceSeq", order.getSourceSeq());
                item.put("sourceBillEntryId", order.getSourcebillEntryId());
                item.put("materielId", order.getMaterielId());
                item.put("orderQty", order.getOrderQty());
                item.put("demandDate", order.getDemandDate());
                item.put("demandOrgId", order.getDemandOrgId());
                item.put("baseUnitId", order.getBaseUnitId());
                item.put("sourceUnitId", order.getSourceUnitId());
            }
            item.put("productionLineId", result.getProductionLineId());
            item.put("productionUnitId", result.getProductionUnitId());
            item.put("scheduleQty", result.getScheduleQty());
            item.put("delayScheduleQty", result.getDelayScheduleQty());
            item.put("scheduleDate", result.getScheduleDate());
            item.put("scheduleStartTime", result.getScheduleStartTime());
            item.put("scheduleEndTime", result.getScheduleEndTime());
            item.put("shiftId", result.getShiftId());
            item.put("scheduleSeq", result.getScheduleSeq());
            item.put("productOrgId", result.getCreatorgid());
            items.add(item);
        }
        return items;
    }

    /**
     * Does the same flattening for orders that could not be placed, adding the unscheduled
     * quantity, exception message, line, priority and plan sequence.
     */
    private List<Map<String, Object>> convertUnScheduledOrders(List<UnScheduledOrder> unScheduledOrders) {
        if (unScheduledOrders == null || unScheduledOrders.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> items = new ArrayList<>(unScheduledOrders.size());
        for (UnScheduledOrder unOrder : unScheduledOrders) {
            Map<String, Object> item = new HashMap<>(8);
            Order order = unOrder.getOrder();
            if (order != null) {
                item.put("orderId", order.getId());
                item.put("billNo", order.getBillNo());
                item.put("materielId", order.getMaterielId());
            }
            item.put("unscheduledQty", unOrder.getUnscheduledQty());
            item.put("exceptionMessage", unOrder.getExceptionMessage());
            item.put("productionLineId", unOrder.getProductionLineId());
            item.put("priority", unOrder.getPriority());
            item.put("planSeq", unOrder.getPlanSeq());
            items.add(item);
        }
        return items;
    }

    /**
     * In the success shape, fitness is the sum over orgs and calNums lists the org, calculation
     * number and solution id of each org that was scheduled.
     */
    private Map<String, Object> buildSuccessResponse(List<Map<String, Object>> results,
                                                      List<Map<String, Object>> unScheduledOrders,
                                                      double fitness, String scoreDesc,
                                                      List<Map<String, Object>> calNums) {
        Map<String, Object> response = new HashMap<>(8);
        response.put("success", Boolean.TRUE);
        response.put("schedulingResults", results);
        response.put("unScheduledOrders", unScheduledOrders);
        response.put("fitness", fitness);
        response.put("scoreDesc", scoreDesc);
        response.put("calNums", calNums);
        return response;
    }

    /**
     * The failure shape carries only success=false and the message, with none of the result keys.
     */
    private Map<String, Object> buildFailResponse(String message) {
        Map<String, Object> response = new HashMap<>(2);
        response.put("success", Boolean.FALSE);
        response.put("message", message);
        return response;
    }

    /**
     * Longs are returned as is, other Numbers are truncated by longValue (12.9 becomes 12), blank
     * strings give null, and other strings are parsed, which throws NumberFormatException for text
     * like "abc".
     */
    private Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return null;
        }
        return Long.parseLong(str);
    }

    @SuppressWarnings("unchecked")
    private List<Long> toLongList(Object value) {
        if (!(value instanceof List)) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>(((List<?>) value).size());
        for (Object o : (List<?>) value) {
            Long l = toLong(o);
            if (l != null && l > 0) {
                result.add(l);
            }
        }
        return result;
    }

    /**
     * Dates are returned as is, Numbers are read as epoch milliseconds and strings are tried
     * against DATE_PATTERNS in order. A fresh SimpleDateFormat is built for each attempt, so no
     * instance of that non-thread-safe class is shared.
     */
    private Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return null;
        }
        // 依次尝试支持的日期格式
        for (String pattern : DATE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern).parse(str);
            } catch (Exception ignored) {
            }
        }
        // Reached only when every pattern failed; as an IllegalArgumentException it is reported as
        // a parameter error.
        throw new IllegalArgumentException("无法解析的日期格式：" + str + "，支持格式：" + String.join(", ", DATE_PATTERNS));
    }
}
