/*
 * Hands the plan scheme model to the production line rule model to set its working calendar; both
 * models must already be in the env.
 */
package kd.mmc.pfcs.calcnode.newcalc;

import kd.mmc.pfcs.calcnode.model.MpsProLineRuleModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * @Description 生产线对应工作日历模型初始化步骤
 */
public class MpsInitWorkingCalendarStep implements ICalcStep {

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        MpsPlanSchemeModel mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
        MpsProLineRuleModel mpsProLineRuleModel = env.getService(MpsProLineRuleModel.class);
        mpsProLineRuleModel.setMpsWorkingCalendarModel(mpsPlanSchemeModel);
        return "";
    }

}
