/*
 * Creates the production line rule model from the env and records its rule count as this step's
 * processed-entry figure in the step log.
 */
package kd.mmc.pfcs.calcnode.newcalc;

import kd.mmc.pfcs.calcnode.model.MpsProLineRuleModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * @Description 生产线数据初始化步骤
 */
public class MpsInitProductLineDataStep implements ICalcStep {

	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		MpsProLineRuleModel mpsProLineRuleModel = new MpsProLineRuleModel(env);
		// 记录结果
		IExecuteLogRecorder logRecorder = env.createLogRecorder();
		logRecorder.updateStepLog("entryprocessdata", mpsProLineRuleModel.getProLineRuleSize());
		logRecorder.saveStepLog(false);
		return "";
	}
}
