/*
 * Reads the plan scheme id stored in Redis under "mpsnewcalc" plus the context id plus "_paramid",
 * and throws a business exception if it is blank. It then initialises the scheme and resource data
 * models against the env and registers the dispatch service. Later steps, such as the
 * working-calendar step, read MpsPlanSchemeModel from the env, so this step must run before them.
 */
package kd.mmc.pfcs.calcnode.newcalc;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.mmc.pfcs.calcnode.model.MpsPlanResourceDataModel;
import kd.mmc.pfcs.calcnode.service.MpsPlanServiceFactory;
import kd.mmc.pfcs.calcnode.support.MpsPlanDispatchService;
import kd.mmc.pfcs.common.consts.MpsPlanErrors;
import kd.mmc.pfcs.common.util.MPSScheduleUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * @Description 计算方案初始化模型数据步骤
 */
public class MpsInitPlanSchemeDataStep implements ICalcStep {

	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		JedisManager jedisManager = new JedisManager(MPSScheduleUtils.getUrl());
		String schemeIdStr = jedisManager.get().get("mpsnewcalc" + env.getCtxId() + "_paramid");
		jedisManager.close();
		if (StringUtils.isBlank(schemeIdStr)) {
			throw new KDBizException(MpsPlanErrors.noPlanScheme());
		}
		// Long.parseLong throws NumberFormatException if the stored value is not a number.
		new MpsPlanSchemeModel(Long.parseLong(schemeIdStr)).init(env);
		new MpsPlanResourceDataModel().init(env);

		env.putService(MpsPlanDispatchService.class, MpsPlanServiceFactory.getDispatchService());
		return "";
	}

}
