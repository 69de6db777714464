/*
 * Fetches resource data for a plan run by sending one MpsPlanGetResourceDataTask request per data
 * source and then collecting the results. doWork stores the environment and calls fetchData, which
 * dispatches every request first, logging each as a running sub-step, and only then waits for the
 * responses in the same order. Subclasses supply the resource type, model id and data sources, and
 * may add services, parameters and filters that buildRequest packs into the request parameters.
 * Row counts and elapsed times are read back from MpsPlanCacheManager, not from the response.
 */
package kd.mmc.pfcs.calcnode.newcalc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.calcnode.service.MpsPlanFetchDataCustomeService;
import kd.mmc.pfcs.calcnode.service.MpsPlanServiceFactory;
import kd.mmc.pfcs.calcnode.support.MpsPlanDispatchService;
import kd.mmc.pfcs.common.plan.MpsPlanCacheManager;
import kd.mmc.pfcs.common.plan.MpsPlanRequest;
import kd.mmc.pfcs.mservice.plan.MpsPlanCacheKeys;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 获取资源数据步骤
 */
public abstract class AbstractGetResourceDataStep implements ICalcStep {

	/**
	 * Set by doWork before anything else; the private helpers read services from it.
	 */
	protected ExecutionEnv env;

	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		this.env = env;
		this.fetchData(stepIdx);

		return "";
	}

	/**
	 * 资源类型
	 */
	protected abstract String getResouceType();

	/**
	 * 模型ID
	 */
	protected abstract long getModelId(MpsPlanSchemeModel model);

	/**
	 * 获取数据源
	 */
	protected abstract List<DynamicObject> getDataSources(MpsPlanSchemeModel model);

	/**
	 * Names passed to MpsPlanServiceFactory.getFetchDataCustomeService. The default empty list
	 * puts no services key in the request and runs no service hooks.
	 */
	protected List<String> getFetchDataCustomServices() {
		return Collections.emptyList();
	}

	/**
	 * 添加自定义参数
	 * 
	 * @param dataSource 数据源
	 */
	protected void addCustomParams(Map<String, Object> customParams, DynamicObject dataSource) {
	}

	/**
	 * 添加自定义获取资源过滤条件
	 * 
	 * @param dataSource 数据源
	 */
	protected List<QFilter> getCustomFilters(Map<String, Object> customParams, DynamicObject dataSource) {
		// Receives a read-only view of the request parameters, which already holds the custom
		// parameters. Null entries in the result are dropped before serialization.
		return Collections.emptyList();
	}

	private void fetchData(int stepIdx) {
		MpsPlanSchemeModel planSchemeModel = env.getService(MpsPlanSchemeModel.class);
		String resouceType = getResouceType();
		long modelId = getModelId(planSchemeModel);
		List<DynamicObject> dataSources = getDataSources(planSchemeModel);

		List<String> requestIds = new ArrayList<>(10);

		IExecuteLogRecorder logRecorder = env.createLogRecorder();
		MpsPlanDispatchService dispatchService = env.getService(MpsPlanDispatchService.class);
		// Sub-step numbers are 1-based. Index i in dataSources and requestIds and sub-step i+1
		// always refer to the same source, and the wait loop relies on that alignment.
		for (int subStepIdx = 0, size = dataSources.size(); subStepIdx < size; subStepIdx++) {
			DynamicObject dataSource = dataSources.get(subStepIdx);

			String subStepDesc = ResManager.loadKDString("获取“{0}({1})”实体字段映射数据。", "AbstractGetResourceDataStep_0",
					"mmc-pfcs-mservice", dataSource.getString("name"),
					dataSource.getString("number"));
			logRecorder.createSubStepLog(subStepIdx + 1, subStepDesc, stepIdx);
			logRecorder.updateSubStepLog(subStepIdx + 1, "entryresult", ExecuteStatus.RUNNING.getAlias());
			// Saved before dispatch, so the running state is persisted while the request is
			// pending.
			logRecorder.saveStepLog(false);

			MpsPlanRequest request = buildRequest(env.getCtxId(), modelId, dataSource, subStepDesc);
			dispatchService.dispatch(request);
			requestIds.add(request.getId());
		}

		int totalCount = 0;
		for (int requestIdx = 0, size = requestIds.size(); requestIdx < size; requestIdx++) {
			String requestId = requestIds.get(requestIdx);

			try {
				dispatchService.waitForResponse(requestId);
			} catch (Throwable throwable) {
				// A failed wait marks only this sub-step as stopped and rethrows. Later requests
				// are then not waited for, and their sub-steps stay marked as running.
				logRecorder.updateSubStepLog(requestIdx + 1, "entryresult", ExecuteStatus.ERROR_STOP.getAlias());
				logRecorder.saveStepLog(false);

				throw throwable;
			}

			DynamicObject dataSource = dataSources.get(requestIdx);
			Long dataSourceId = ((Long) dataSource.getPkValue());
			// Both values are cached under keys built from context id, data source primary key and
			// resource type. They must be present and numeric, because new BigDecimal and
			// Integer.parseInt throw on null or malformed text.
			String time = MpsPlanCacheManager
					.get(MpsPlanCacheKeys.resourceDataTimeCacheKey(env.getCtxId(), dataSourceId, resouceType));
			String count = MpsPlanCacheManager
					.get(MpsPlanCacheKeys.resourceDataCountCacheKey(env.getCtxId(), dataSourceId, resouceType));
			logRecorder.updateSubStepLog(requestIdx + 1, "entryoperatmin", new BigDecimal(time));
			logRecorder.updateSubStepLog(requestIdx + 1, "entrydetailmsg", getLogEntryDeialMsg(count));
			logRecorder.updateSubStepLog(requestIdx + 1, "entryresult", ExecuteStatus.FINISHED.getAlias());

			totalCount += Integer.parseInt(count);
		}

		// Sum of all parsed counts; counts 120 and 30 give 150.
		logRecorder.updateStepLog("entryprocessdata", totalCount);
		logRecorder.saveStepLog(false);
	}

	private String getLogEntryDeialMsg(String count) {
		return ResManager.loadKDString("获取数据行数：{0}", "AbstractGetResourceDataStep_1",
				"mmc-pfcs-mservice", count);
	}

	private MpsPlanRequest buildRequest(Long ctxId, long modelId, DynamicObject dataSource, String stepDesc) {
		MpsPlanRequest request = new MpsPlanRequest();
		request.setAppId("pfcs");
		request.setName(stepDesc);
		request.setId(String.valueOf(ID.genLongId()));
		request.setTaskClassName("kd.mmc.pfcs.calcnode.task.MpsPlanGetResourceDataTask");

		Map<String, Object> params = new HashMap<>(16);
		params.put("modelid", modelId);
		params.put("contextid", ctxId);
		params.put("resourcetype", getResouceType());
		params.put("datasourceid", dataSource.getPkValue());

		// Custom parameters are added before filters so that the filter hooks see them.
		List<String> services = addFetchDataCustomServices(params);
		addCustomParams(params, dataSource, services);
		addCustomFilters(params, dataSource, services);

		request.setParams(params);
		return request;
	}

	private List<String> addFetchDataCustomServices(Map<String, Object> params) {
		List<String> fetchDataCustomServices = getFetchDataCustomServices();
		if (CollectionUtils.isNotEmpty(fetchDataCustomServices)) {
			params.put("services", fetchDataCustomServices);
		}

		return fetchDataCustomServices;
	}

	private void addCustomParams(Map<String, Object> params, DynamicObject dataSource, List<String> services) {
		addCustomParams(params, dataSource);

		// Services run after the subclass hook, in list order, on the mutable parameter map, so a
		// later service can overwrite a key set earlier.
		if (CollectionUtils.isNotEmpty(services)) {
			MpsPlanSchemeModel planSchemeModel = env.getService(MpsPlanSchemeModel.class);
			for (String serviceStr : services) {
				MpsPlanFetchDataCustomeService fetchDataCustomeService = MpsPlanServiceFactory
						.getFetchDataCustomeService(serviceStr);
				fetchDataCustomeService.addCustomParams(params, planSchemeModel, dataSource);
			}
		}
	}

	private void addCustomFilters(Map<String, Object> params, DynamicObject dataSource, List<String> services) {
		List<QFilter> customFilters = new ArrayList<>(10);

		List<QFilter> defaultFilters = getCustomFilters(Collections.unmodifiableMap(params), dataSource);
		customFilters.addAll(defaultFilters);

		if (CollectionUtils.isNotEmpty(services)) {
			MpsPlanSchemeModel planSchemeModel = env.getService(MpsPlanSchemeModel.class);
			for (String serviceStr : services) {
				MpsPlanFetchDataCustomeService fetchDataCustomeService = MpsPlanServiceFactory
						.getFetchDataCustomeService(serviceStr);
				List<QFilter> otherFilters = fetchDataCustomeService.getCustomFilters(params, planSchemeModel,
						dataSource);
				customFilters.addAll(otherFilters);
			}
		}

		// The emptiness check comes before nulls are removed, so a list holding only nulls still
		// puts an empty filters list.
		if (CollectionUtils.isNotEmpty(customFilters)) {
			List<String> filterStrList = customFilters.stream().filter(Objects::nonNull)
					.map(QFilter::toSerializedString).collect(Collectors.toList());
			params.put("filters", filterStrList);
		}
	}

}
