/*
 * Reads a scheduling plan definition (pfcs_prodschedulplandef) into a SchedulingParamConfig.
 * getScheduleParamByOrgAndUser finds the record id for an organization and user, optionally
 * narrowed by plan scheme, and hands it to getScheduleParamById, which loads the fields and maps
 * them onto the config; both return null when no record matches.
 */
package kd.mmc.pfcs.service.scheduling.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.common.enums.ScheduleCalculationStrategyEnum;
import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;
import kd.mmc.pfcs.common.util.DateUtils;

public class ScheduleParamService {

    public SchedulingParamConfig getScheduleParamByOrgAndUser(Long productOrgId, Long userId, Long planSchemeId) {
        QFilter qFilter = new QFilter("produceorg", "=", productOrgId);
        qFilter.and(new QFilter("user", "=", userId));
        // The plan scheme condition is added only for a positive id; null or 0 searches across all
        // plan schemes.
        if (planSchemeId != null && planSchemeId > 0) {
            qFilter.and(new QFilter("parentplan", "=", planSchemeId));
        }
        DynamicObject paramDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "id", new QFilter[]{qFilter});
        if (paramDyn == null) {
            return null;
        }
        return getScheduleParamById(paramDyn.getLong("id"));
    }

    public SchedulingParamConfig getScheduleParamById(Long paramId) {
        DynamicObject paramDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef",
                "proplandate, plandays, demandprolinerule, isautochangeline, isnocrosslinepro,isusebatchpro,isignorechangeloss,planlockdays, granularity, isaddbybeat, isallowlater, isignoremaxtimes, demandleadtime,produceorg,parentplan,requirepriomodel requirepriomodel,schedulebusinessplan,calcstrategy",
                new QFilter[]{new QFilter("id", "=", paramId)});
        if (paramDyn == null) {
            return null;
        }
        SchedulingParamConfig config = new SchedulingParamConfig();
        // 设置排程参数
        config.setStartDate(paramDyn.getDate("proplandate"));
        config.setPlanDays(paramDyn.getInt("plandays"));
        // The end date is the start plus the full plan days: with 7 plan days it falls 7 days
        // after the start date.
        config.setEndDate(DateUtils.addDay(config.getStartDate(), config.getPlanDays()));
        config.setDemandAssignRule(paramDyn.getString("demandprolinerule"));
        config.setAutoChangeLine(paramDyn.getBoolean("isautochangeline"));
        config.setNoOtherLinePro(paramDyn.getBoolean("isnocrosslinepro"));
        config.setUseBatchPro(paramDyn.getBoolean("isusebatchpro"));
        config.setIgnoreChangeLineLoss(paramDyn.getBoolean("isignorechangeloss"));
        config.setPlanLockDys(paramDyn.getInt("planlockdays"));
        config.setGranularity(paramDyn.getString("granularity"));
        config.setAddByBeat(paramDyn.getBoolean("isaddbybeat"));
        config.setAllowLater(paramDyn.getBoolean("isallowlater"));
        config.setIgnoreChangeLineNum(paramDyn.getBoolean("isignoremaxtimes"));
        config.setDemandLeadTime(paramDyn.getInt("demandleadtime"));
        config.setPlanSchId(paramDyn.getLong("parentplan"));
        config.setCreateOrgId(paramDyn.getLong("produceorg"));
        // The user operation id is set to the definition record's id, not to a user id.
        config.setUserOptId(paramId);

        //配置需求优先级模型ID
        config.setDemandPriorityModelId(paramDyn.getLong("requirepriomodel"));
        //排程业务规划计划ID
        config.setScheduleBusinessPlanId(paramDyn.getLong("schedulebusinessplan"));

        // 设置计算策略：当计算策略为优先级计算时，只计算初始解，不需要后续的遗传算法等迭代计算
        String calcStrategy = paramDyn.getString("calcstrategy");
        // The strategy is treated as priority calculation, which produces only the initial
        // solution, both when it equals that enum value and when it is null or empty.
        config.setOnlyInitialSolution(ScheduleCalculationStrategyEnum.PRIORITY_CALCULATION.getValue().equals(calcStrategy)
                || StringUtils.isEmpty(calcStrategy)); // 新单据默认为优先级计算
        return config;
    }

}
