/*
 * Starts a scheduling calculation for a given parameter config ID and returns the calculation log
 * ID without waiting. It loads the config and reads the plan scheme definition for the context.
 * The business scheme ID comes from one fixed emps_businessplan record that must have status C and
 * enable 1, not from the config. Only the config is passed as an algorithm parameter; no orders or
 * capacity rule are supplied.
 */
package kd.mmc.pfcs.service.scheduling.task.start;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;
import kd.mmc.pfcs.service.scheduling.service.ScheduleParamService;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.CalculationEngine;

/**
 * 排产任务启动器
 *
 * <p>负责创建并启动排产计算任务，使用 CalculationEngine 执行运算。</p>
 *
 * <p>调用流程：
 * <ol>
 *     <li>加载排产参数集配置</li>
 *     <li>查找排产方案定义</li>
 *     <li>查询业务方案</li>
 *     <li>创建 CalculationContext</li>
 *     <li>注入算法参数</li>
 *     <li>调用 CalculationEngine.execute()</li>
 * </ol>
 * </p>
 *
 * @see CalculationEngine#execute(CalculationContext)
 */
public class SchedulingTaskStarter {

    /**
     * 排产参数集ID
     */
    private Long paramId;

    /**
     * 默认构造函数
     */
    public SchedulingTaskStarter() {
    }

    /**
     * 构造函数：指定排产参数集ID
     *
     * @param paramId 排产参数集ID
     */
    public SchedulingTaskStarter(Long paramId) {
        // With the no-argument constructor paramId stays null, and createTask passes it on
        // unchanged.
        this.paramId = paramId;
    }

    /**
     * 创建并启动排产任务
     *
     * @return 运算日志ID
     */
    public long createTask() {
        // 加载排产参数集配置
        ScheduleParamService scheduleParamService = new ScheduleParamService();
        // The config supplies the plan scheme ID and the creating org. Its own business plan ID is
        // not used here.
        SchedulingParamConfig schedulingConfig = scheduleParamService.getScheduleParamById(paramId);
        long planSchId = schedulingConfig.getPlanSchId();

        // 查找排产方案定义
        DynamicObject prodschedulplandef = QueryServiceHelper.queryOne("pfcs_prodschedulplandef",
                "id,number,name",
                new QFilter[]{new QFilter("id", "=", planSchId)});

        // 查询固定ID的业务方案，要求已审核且已启用
        QFilter status = new QFilter("status", "=", "C");
        // queryOne joins the three filters with AND, so the record is returned only when it has
        // the fixed ID and both states.
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject businessplan = QueryServiceHelper.queryOne("emps_businessplan", "id",
                new QFilter[]{new QFilter("id", "=", 2345117956851135488L), status, enable});

        // 创建 Calculation Context
        CalculationContext calculationContext = new CalculationContext.Builder()
                .planSchemeEntity("pfcs_prodschedulplandef")
                .planSchemeNumber(prodschedulplandef.getString("number"))
                .planSchemeId(planSchId)
                .planSchemeName(prodschedulplandef.getString("name"))
                .bizSchemeId(businessplan.getLong("id"))
                .logEntity("pfcs_calculate_log")
                .orgId(schedulingConfig.getCreateOrgId())
                .build();

        // 注入算法参数：排产参数集
        Map<String, Object> params = calculationContext.getParams();
        // The context's own params map is reused and extended with the config key before it is set
        // back, so whatever it already held is kept.
        params.put("SchedulingParamConfig", schedulingConfig);
        calculationContext.setParams(params);

        // 执行排产计算，返回 logId
        return CalculationEngine.execute(calculationContext);
    }
}
