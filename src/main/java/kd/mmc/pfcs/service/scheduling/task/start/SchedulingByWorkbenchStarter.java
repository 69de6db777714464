/*
 * Starts a scheduling calculation from the workbench and returns the calculation log ID at once,
 * without waiting for or reading the result. start loads the config by paramId and looks up the
 * plan scheme definition. It then builds the context through createCalculationContext and the
 * parameter map through buildCalculationParams, and calls CalculationEngine.execute.
 * baseParamModel and orders must be set before start, because buildCalculationParams reads them
 * from the instance. The two protected builders let a subclass change the context or the
 * parameters without touching start.
 */
package kd.mmc.pfcs.service.scheduling.task.start;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.service.CapacityAdjustService;
import kd.mmc.pfcs.service.scheduling.service.ScheduleParamService;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.CalculationEngine;

/**
 * 工作台手动触发排产的启动器
 *
 * <p>与 {@link SchedulingTaskStarter} 的区别：
 * <ul>
 *     <li>支持传入 {@link ScheduleBaseParamModel} 基础参数模型</li>
 *     <li>支持传入 {@link Order} 订单列表</li>
 *     <li>自动构建容量调整规则注入到算法参数中</li>
 * </ul>
 * </p>
 *
 * @see SchedulingTaskStarter
 */
public class SchedulingByWorkbenchStarter {

    /** 排产参数集ID */
    private Long paramId;
    /** 排产基础参数模型 */
    private ScheduleBaseParamModel baseParamModel;
    /** 订单列表 */
    private List<Order> orders;

    /**
     * 获取排产参数集ID
     *
     * @return 排产参数集ID
     */
    public Long getParamId() {
        return paramId;
    }

    /**
     * 设置排产参数集ID
     *
     * @param paramId 排产参数集ID
     */
    public void setParamId(Long paramId) {
        this.paramId = paramId;
    }

    /**
     * 获取排产基础参数模型
     *
     * @return 排产基础参数模型
     */
    public ScheduleBaseParamModel getBaseParamModel() {
        return baseParamModel;
    }

    /**
     * 设置排产基础参数模型
     *
     * @param baseParamModel 排产基础参数模型
     */
    public void setBaseParamModel(ScheduleBaseParamModel baseParamModel) {
        this.baseParamModel = baseParamModel;
    }

    /**
     * 获取订单列表
     *
     * @return 订单列表
     */
    public List<Order> getOrders() {
        return orders;
    }

    /**
     * 设置订单列表
     *
     * @param orders 订单列表
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    /**
     * 启动工作台手动排产任务
     *
     * <p>流程：
     * <ol>
     *     <li>加载排产参数集</li>
     *     <li>查找排产方案定义</li>
     *     <li>使用 Builder 构建 CalculationContext</li>
     *     <li>构建算法参数（容量调整规则 + 订单列表）</li>
     *     <li>调用 CalculationEngine 执行</li>
     * </ol>
     * </p>
     *
     * @return 运算日志ID（logId）
     */
    public long start() {
        // 加载排产参数集
        ScheduleParamService scheduleParamService = new ScheduleParamService();
        // paramId goes to the service exactly as set. The config's plan scheme ID, business plan
        // ID and creating org decide the rest of the context.
        SchedulingParamConfig schedulingConfig = scheduleParamService.getScheduleParamById(paramId);
        long planSchemeId = schedulingConfig.getPlanSchId();

        // 查找排产方案定义
        DynamicObject prodschedulplandef = QueryServiceHelper.queryOne("pfcs_prodschedulplandef",
                "id,number,name",
                new QFilter[]{
                        new QFilter("id", "=", planSchemeId)
                });
        // A missing definition raises IllegalArgumentException before anything is sent to the
        // engine.
        if (prodschedulplandef == null) {
            throw new IllegalArgumentException("Production schedule plan definition does not exist, ID: " + planSchemeId);
        }

        // 构建 Calculation Context
        CalculationContext calculationContext = createCalculationContext(
                schedulingConfig, prodschedulplandef, planSchemeId);

        // 构建算法参数
        Map<String, Object> params = buildCalculationParams(schedulingConfig);

        // 设置参数到上下文
        calculationContext.setParams(params);

        // 调用引擎执行排产
        long logId = CalculationEngine.execute(calculationContext);
        // The caller gets the ID of the pfcs_calculate_log row to track the run; this method never
        // polls it.
        return logId;
    }

    /**
     * 创建 CalculationContext
     *
     * @param schedulingConfig 排产参数配置
     * @param prodschedulplandef 排产方案数据
     * @param planSchemeId 排产方案ID
     * @return CalculationContext实例
     */
    protected CalculationContext createCalculationContext(SchedulingParamConfig schedulingConfig,
                                                          DynamicObject prodschedulplandef,
                                                          long planSchemeId) {
        // Carries the definition's number, name and ID, the config's business plan ID and creating
        // org, and the fixed entity names for the plan scheme and the log.
        return new CalculationContext.Builder()
                .planSchemeEntity("pfcs_prodschedulplandef")
                .planSchemeNumber(prodschedulplandef.getString("number"))
                .planSchemeId(planSchemeId)
                .planSchemeName(prodschedulplandef.getString("name"))
                .bizSchemeId(schedulingConfig.getScheduleBusinessPlanId())
                .logEntity("pfcs_calculate_log")
                .orgId(schedulingConfig.getCreateOrgId())
                .build();
    }

    /**
     * 构建算法参数
     *
     * <p>包含：
     * <ul>
     *     <li>容量调整规则（ProductionCapacityRule）</li>
     *     <li>订单列表（orders）</li>
     *     <li>排产参数配置（SchedulingParamConfig）</li>
     * </ul>
     * </p>
     *
     * @param schedulingConfig 排产参数配置
     * @return 算法参数Map
     */
    protected Map<String, Object> buildCalculationParams(SchedulingParamConfig schedulingConfig) {
        // 使用容量调整服务构建容量调整规则
        CapacityAdjustService capacityAdjustService = new CapacityAdjustService();
        // The rule is always computed from baseParamModel and always put into the map.
        // SchedulingApiStarter, by contrast, adds it only for a non-null model.
        ProductionCapacityRule rule = capacityAdjustService.getCapacityAdjust(baseParamModel);

        Map<String, Object> params = new HashMap<>(16);
        params.put("SchedulingParamConfig", schedulingConfig);
        params.put("ProductionCapacityRule", rule);
        // Orders are read through getOrders, so a subclass that overrides that getter changes what
        // the algorithm receives.
        params.put("orders", getOrders());
        return params;
    }
}
