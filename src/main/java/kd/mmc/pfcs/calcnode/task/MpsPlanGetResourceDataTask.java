/*
 * Scheduled task that reads one resource data source, applies its filters and extension services,
 * aligns the columns to the business entity registered for the model, and caches the result. Its
 * inputs come from params: modelid, contextid, datasourceid, resourcetype, filters and services.
 * Its outputs are three cache entries keyed by context, data source and resource type: the dataset
 * cache id, the row count and the elapsed minutes. Extension services run before column alignment,
 * so any columns they add or drop are reconciled afterwards.
 */
package kd.mmc.pfcs.calcnode.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.pfcs.calcnode.service.MpsPlanFetchDataCustomeService;
import kd.mmc.pfcs.calcnode.service.MpsPlanServiceFactory;
import kd.mmc.pfcs.common.consts.MpsPlanResourceType;
import kd.mmc.pfcs.common.plan.MpsPlanCacheManager;
import kd.mmc.pfcs.common.util.MpsConvertUtils;
import kd.mmc.pfcs.common.util.MpsPlanDataSetUtils;
import kd.mmc.pfcs.mservice.plan.MpsPlanCacheKeys;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * 任务：获取资源数据
 */
public class MpsPlanGetResourceDataTask extends AbstractTask {
    /**
     * Milliseconds per minute, used to report the run time in minutes.
     */
    private static final  BigDecimal TIME_DIVISOR = BigDecimal.valueOf(60000L);

    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> params) throws KDException {
        long start = System.currentTimeMillis();
        Long modelId = MpsConvertUtils.toLong(params.get("modelid"));
        Long contextId = MpsConvertUtils.toLong(params.get("contextid"));
        Long dataSourceId = MpsConvertUtils.toLong(params.get("datasourceid"));
        String resourceType = MpsConvertUtils.toString(params.get("resourcetype"));

        // This is null when params has no filter list or the list is empty, and that null goes
        // straight to the fetch.
        QFilter filter = getFilter(params);
        // Dataset operations run inside this algo context, which closes when the block ends.
        try (AlgoContext algoContext = Algo.newContext()) {
            DataSet dataSet = DataSourceFetchDataUtil.getDataSetByModel(dataSourceId, null, filter);
            // 执行额外的处理
            dataSet = executeCustomSerivce(params, dataSet);
            // 补充未选择或在数据集中不存在的字段数据
            dataSet = addFields(modelId, dataSet);

            // Caching materialises the dataset, so its row count can be read and its cache id
            // stored under the resource data key.
            CachedDataSet cachedDataSet = dataSet.cache(CacheHint.getDefault());
            MpsPlanCacheManager.put(MpsPlanCacheKeys.resourceDataCacheKey(contextId, dataSourceId, resourceType),
                    cachedDataSet.getCacheId());
            int rowCount = cachedDataSet.getRowCount();
            // 如果是消耗，需要增加已有的消耗明细的数据
            if (resourceType.equals(MpsPlanResourceType.CONSUMPTION.name())) {
                // For consumption, the row count also includes the consumption detail count
                // already cached for this context. For example, 120 fetched rows plus 30 cached
                // rows gives 150.
                rowCount += MpsConvertUtils.toInteger(MpsPlanCacheManager.get(MpsPlanCacheKeys.commonConsumptionCountCacheKey(contextId))).intValue();
            }
            MpsPlanCacheManager.put(MpsPlanCacheKeys.resourceDataCountCacheKey(contextId, dataSourceId, resourceType), Integer.toString(rowCount));
            // Elapsed milliseconds are divided by 60000 to four decimals and rounded up. For
            // example, 90000 ms gives 1.5000 and 1 ms gives 0.0001.
            String time = BigDecimal.valueOf(System.currentTimeMillis()-start).divide(TIME_DIVISOR, 4, RoundingMode.CEILING).toPlainString();
            MpsPlanCacheManager.put(MpsPlanCacheKeys.resourceDataTimeCacheKey(contextId, dataSourceId, resourceType), time);
        }
    }

    /**
     * 执行自定义的额外处理服务
     * @param params 算法参数
     * @param dataSet 数据集
     * @return 处理后的数据集
     */
    private DataSet executeCustomSerivce(Map<String, Object> params, DataSet dataSet) {
        // Services are class names applied in list order, each one receiving the previous result.
        // A missing or non-list value leaves the dataset unchanged. A class that does not
        // implement the fetch interface stops the task with a business error.
        Object servicesObj = params.get("services");
        if (servicesObj instanceof List) {
            List<String> serviceStrList = (List<String>) servicesObj;
            for (String serviceStr : serviceStrList) {
                MpsPlanFetchDataCustomeService fetchDataCustomeService = MpsPlanServiceFactory.getFetchDataCustomeService(serviceStr);
                dataSet = fetchDataCustomeService.afterFetchData(dataSet, params);
            }
        }
        return dataSet;
    }

    /**
     * 根据参数生成过滤器
     * @param params 算法参数
     * @return 生成的过滤器
     */
    private QFilter getFilter(Map<String, Object> params) {
        QFilter filter = null;
        Object filtersObj = params.get("filters");
        if (filtersObj instanceof List) {
            List<String> filterStrList = (List<String>)filtersObj;
            for (String filterStr : filterStrList) {
                // Each entry is a serialized QFilter. The first one becomes the result, and later
                // ones are joined onto it with and.
                QFilter customFilter = QFilter.fromSerializedString(filterStr);
                if (filter == null) {
                    filter = customFilter;
                } else {
                    filter.and(customFilter);
                }
            }
        }
        return filter;
    }

    private DataSet addCustomFields(Map<String, Object> params, DataSet dataSet) {
        Object priorityObj = params.get("priority");
        if (priorityObj != null) {
            String priority = MpsConvertUtils.toString(priorityObj);
            String fieldPrefix = MpsConvertUtils.toString(params.get("fieldprefix"), "");
            dataSet = dataSet.addField(priority, fieldPrefix + "priority");
        }
        Object dataSourceNameObj = params.get("datasourcename");
        if (dataSourceNameObj != null) {
            String dataSourceName = MpsConvertUtils.toString(dataSourceNameObj);
            String fieldPrefix = MpsConvertUtils.toString(params.get("fieldprefix"), "");
            dataSet = dataSet.addField("'" + dataSourceName + "'", fieldPrefix + "datasourcename");
        }
        return dataSet;
    }

    private DataSet addFields(Long modelId, DataSet dataSet) {
        // 读取写入的单据
        DynamicObject resourceRegisterConfig = BusinessDataServiceHelper.loadSingleFromCache(modelId,
                "mrp_resourceregister_cf", "businessentity_id");
        // The config row for the model names the business entity whose fields define the output
        // columns.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(resourceRegisterConfig.getString("businessentity_id"));
        Map<String, IDataEntityProperty> fieldMap = dataEntityType.getAllFields();
        // 需要添加的字段为所有的字段中排除已经在数据集中存在的字段
        Set<String> allFields = new HashSet<>(fieldMap.keySet());
        Set<String> fields = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).collect(Collectors.toSet());
        // This keeps only the entity fields the dataset lacks. For example, entity fields a, b, c
        // against columns a, x leaves b and c to add.
        allFields.removeIf(fields::contains);
        dataSet = doAddFields(dataSet, fieldMap, allFields);
        // Selecting exactly the entity's fields drops extra columns such as x, so the output
        // carries the entity's field set and nothing else.
        return dataSet.select(fieldMap.keySet().toArray(new String[0]));
    }

    private DataSet doAddFields(DataSet dataSet, Map<String, IDataEntityProperty> fieldMap, Set<String> allFields) {
        // When nothing is missing, the dataset is returned as is. Otherwise one expression per
        // missing field, built from its property, is added in a single call with the field name as
        // alias.
        if (!allFields.isEmpty()) {
            List<String> exprs = new ArrayList<>(allFields.size());
            List<String> aliases = new ArrayList<>(allFields.size());
            for (String alias : allFields) {
                IDataEntityProperty property = fieldMap.get(alias);
                String expr = MpsPlanDataSetUtils.getExpr(property);
                exprs.add(expr);
                aliases.add(alias);
            }
            dataSet = dataSet.addFields(exprs.toArray(new String[0]), aliases.toArray(new String[0]));
        }
        return dataSet;
    }

}
