/*
 * Builds the unscheduled-order model from the env and records its data size as this step's
 * processed-entry count in the step log. Constructing MpsUnscheduModel with the env is the step's
 * only other effect.
 */
package kd.mmc.pfcs.calcnode.newcalc;

import kd.mmc.pfcs.calcnode.model.MpsUnscheduModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * @Description 获取拆分后未排订单数据
 */
public class MpsGetUnscheduDataStep implements ICalcStep {

	protected ExecutionEnv env;

	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		this.env = env;
		MpsUnscheduModel mpsUnscheduModel = new MpsUnscheduModel(env);
		// 记录结果
		IExecuteLogRecorder logRecorder = this.env.createLogRecorder();
		logRecorder.updateStepLog("entryprocessdata", mpsUnscheduModel.getUnscheduDataSize());
		logRecorder.saveStepLog(false);
		return "";
	}
}
