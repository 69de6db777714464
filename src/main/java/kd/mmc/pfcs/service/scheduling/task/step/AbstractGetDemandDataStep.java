/*
 * Fetches demand rows from every configured data source, lets any custom services reshape each
 * source's rows, pads each result to the full field list of the scheduling model's business
 * entity, and unions everything into one DataSet stored under "orderDataSet". Each data source
 * gets its own sub-step log, which moves from in progress to completed, or to aborted with the
 * error message when fetching fails. Custom services are named by getCustomService, which names
 * none here, so subclasses supply them. Each named instance must implement
 * FetchDataCustomeService, or the step stops with a business exception.
 */
package kd.mmc.pfcs.service.scheduling.task.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.pfcs.common.consts.MpsPlanErrors;
import kd.mmc.pfcs.common.util.DataSetUtils;
import kd.mpscmm.msplan.calculation.enums.CalculationStatus;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.step.AbstractCalculationStep;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * 获取需求数据
 */
public class AbstractGetDemandDataStep extends AbstractCalculationStep {

    private static final Log logger = LogFactory.getLog(AbstractGetDemandDataStep.class);

    public AbstractGetDemandDataStep(long id, String name, int order) {
        super(id, name, order);
    }

    /**
     * Reads "dataSourceColl" and "newordermodel" from the context params, which an earlier step
     * must have set. Sources are processed in collection order, and the merged DataSet is
     * published at the end; it is null when the collection is empty.
     */
    @Override
    protected void doExecute(CalculationContext calculationContext) {
        // 数据源配置
        DynamicObjectCollection dataSourceColl = (DynamicObjectCollection)calculationContext.getParams().get("dataSourceColl");
        // 排产模型
        Long modelId = (Long)calculationContext.getParams().get("newordermodel");
        // Stays null until the first source is fetched; each later source is unioned onto it.
        DataSet allDataSet = null;
        for(DynamicObject dataSourceDyn : dataSourceColl){
            long startTime = System.currentTimeMillis();
            String subStepDesc = ResManager.loadKDString("获取“{0}({1})”数据源配置数据。","AbstractGetDemandDataStep_0",
                    "mmc-pfcs-mservice", dataSourceDyn.getString("datasourcename"),
                    dataSourceDyn.getString("datasourcenumber"));
            // The sub-step log is created before fetching, so that a failure can be recorded
            // against it.
            long subStepLog = logService.createSubStepLog(super.stepLogId, subStepDesc);
            logService.updateSubStepLog(subStepLog, super.stepLogId, "entry_calculatestatus", CalculationStatus.IN_PROGRESS.getCode());
            DataSet dataSet;
            long count = 0L;
            try {
                dataSet = DataSourceFetchDataUtil.getDataSetByModel(Long.valueOf(dataSourceDyn.getLong("datasource")), null);
                // Custom post-processing runs before padding, so a field that a custom service
                // adds is kept rather than given a default, provided the business entity declares
                // it.
                dataSet = afterFetchData(calculationContext, dataSet);
                dataSet = addFields(modelId, dataSet);
                if (allDataSet == null) {
                    allDataSet = dataSet;
                } else {
                    // 合并多个数据源,直接取并集
                    allDataSet = allDataSet.union(dataSet);
                }
                // ! 要copy,否则这里count了,后面allDataSet也没办法输出详细数据
                count = dataSet.copy().count("materiel", false);
            } catch (Throwable e) {
                // Any Throwable, errors included, ends the whole step: the message goes to the
                // sub-step log and is rethrown unchecked, so the remaining sources are never
                // fetched and "orderDataSet" is not set.
                logger.error("查询失败", e);
                logService.updateSubStepLog(subStepLog, super.stepLogId, "entry_calculatestatus", CalculationStatus.ABORTED.getCode());
                logService.updateSubStepLog(subStepLog, super.stepLogId, "entry_detailinfo", e.getMessage());
                throw new RuntimeException(e.getMessage());
            }
            // The duration is recorded in minutes, rounded up to 4 decimals: 90000 ms gives
            // 1.5000, and even 1 ms gives 0.0001, so a completed source never shows zero.
            BigDecimal time = BigDecimal.valueOf(System.currentTimeMillis() - startTime).divide(BigDecimal.valueOf(1000 * 60L), 4, RoundingMode.CEILING);
            logService.updateSubStepLog(subStepLog, super.stepLogId, "entry_duration", time);
            logService.updateSubStepLog(subStepLog, super.stepLogId, "entry_detailinfo", getLogEntryDeialMsg(count));
            logService.updateSubStepLog(subStepLog, super.stepLogId, "entry_calculatestatus", CalculationStatus.COMPLETED.getCode());
            logService.updateSubStepLog(subStepLog, super.stepLogId, "entry_progress", BigDecimal.ONE);
        }
        calculationContext.getParams().put("orderDataSet", allDataSet);
    }

    /**
     * 获取分录日志
     */
    private String getLogEntryDeialMsg(long count) {
        return ResManager.loadKDString("获取数据行数：{0}", "AbstractGetDemandDataStep_1",
                "mmc-pfcs-mservice", count);
    }

    /**
     * Gathers the filters of all custom services in getCustomService order. With the default empty
     * service list it returns an empty list.
     */
    private List<QFilter> getCustomFilter(CalculationContext context, Long dataSourceId) {
        List<QFilter> filterList = new ArrayList<>();
        for (String serviceStr : getCustomService()) {
            Object instance = TypesContainer.getOrRegisterSingletonInstance(serviceStr);
            if (instance instanceof FetchDataCustomeService) {
                FetchDataCustomeService customService = (FetchDataCustomeService)instance;
                List<QFilter> filters = customService.getCustomFilters(context, dataSourceId);
                filterList.addAll(filters);
            } else {
                throw new KDBizException(MpsPlanErrors.errorImplementation(), instance);
            }
        }
        return filterList;
    }

    /**
     * Hook for subclasses: the names of FetchDataCustomeService singletons resolved through
     * TypesContainer. The empty default makes the custom stages do nothing.
     */
    protected List<String> getCustomService() {
        return Collections.emptyList();
    }

    /**
     * Chains the services: each one receives the DataSet returned by the previous one, so their
     * order matters.
     */
    private DataSet afterFetchData(CalculationContext context, DataSet dataSet) {
        for (String serviceStr : getCustomService()) {
            Object instance = TypesContainer.getOrRegisterSingletonInstance(serviceStr);
            if (instance instanceof FetchDataCustomeService) {
                FetchDataCustomeService customService = (FetchDataCustomeService)instance;
                dataSet = customService.afterFetchData(dataSet, context);
            } else {
                throw new KDBizException(MpsPlanErrors.errorImplementation(), instance);
            }
        }
        return dataSet;
    }

    /**
     * 获取选出的数据集中并没有的字段，并在数据集中补充
     */
    private DataSet addFields(Long modelId, DataSet dataSet) {
        // Loads the model's resource register record to find which business entity defines the
        // full set of demand fields.
        DynamicObject resourceRegisterConfig = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pfcs_resourceregister", "businessentity_id");
        MainEntityType dataEntityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(resourceRegisterConfig.getString("businessentity_id"));
        Map<String, IDataEntityProperty> fieldMap = dataEntityType.getAllFields();
        // Copies the key set, because removeIf on the keySet view would also delete entries from
        // fieldMap.
        Set<String> allFields = new HashSet<>(fieldMap.keySet());
        Set<String> fields = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).collect(Collectors.toSet());
        // For example, entity fields {a, b, c} and source columns {a, x} leave {b, c} to be added.
        allFields.removeIf(fields::contains);
        dataSet = doAddFields(dataSet, fieldMap, allFields);
        // Projects to exactly the entity's fields, which drops source-only columns such as x.
        // Every source therefore ends with the same columns before the union.
        return dataSet.select(fieldMap.keySet().toArray(new String[0]));
    }

    /**
     * Adds all missing fields in one addFields call, each built from its property by
     * DataSetUtils.getExpr. Nothing is added when no field is missing.
     */
    private DataSet doAddFields(DataSet dataSet, Map<String, IDataEntityProperty> fieldMap, Set<String> allFields) {
        if (!allFields.isEmpty()) {
            List<String> exprs = new ArrayList<>(allFields.size());
            List<String> aliases = new ArrayList<>(allFields.size());
            for (String alias : allFields) {
                IDataEntityProperty property = fieldMap.get(alias);
                String expr = DataSetUtils.getExpr(property);
                exprs.add(expr);
                aliases.add(alias);
            }
            dataSet = dataSet.addFields(exprs.toArray(new String[0]), aliases.toArray(new String[0]));
        }
        return dataSet;
    }
}
