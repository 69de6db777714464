/*
 * Scheduling step that gathers demand rows from every data source the plan scheme marks for
 * calculation, reshapes each source to the fields of the model's business entity, merges them,
 * sorts them and converts them to DemandData. It then builds a SchedulingContext holding the plan
 * scheme id, the scheduling start and end dates and the demand list, and registers it on the
 * ExecutionEnv, where GetSupplyDataStep later reads the dates. Each data source gets its own
 * sub-step log entry with elapsed minutes and a row count. The step throws when no data source
 * takes part.
 */
package kd.mmc.pfcs.mservice.mainplan.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.pfcs.common.util.MpsConvertUtils;
import kd.mmc.pfcs.common.util.MpsPlanDataSetUtils;
import kd.mmc.pfcs.mservice.mainplan.model.DemandData;
import kd.mmc.pfcs.mservice.mainplan.model.SchedulingContext;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 执行排产计划步骤：获取需求数据
 */
public class GetDemandDataStep implements ICalcStep {

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // The run log's plangram value is the id of the plan scheme that drives this run.
        long planSchemeId = env.getRunLog().getLong("plangram");

        String selectFields = "proplandate, plandays, planlockdays, newordermodel_id, entryentity.isjoincal, entryentity.datasourcenum";
        DynamicObject planScheme = BusinessDataServiceHelper.loadSingleFromCache(planSchemeId,
            "pfcs_pocscheduleplandef", selectFields);
        // This model id selects the resource register config whose business entity defines the
        // column set that addFields gives every source.
        long modelId = planScheme.getLong("newordermodel_id");

        DataSet resultSet = null;
        IExecuteLogRecorder logRecorder = env.createLogRecorder();
        List<DynamicObject> dataSources = getComputableDemandDataSources(planScheme);
        for (int i = 0, size = dataSources.size(); i < size; i++) {
            DynamicObject dataSource = dataSources.get(i);
            String subStepDesc = ResManager.loadKDString("获取“{0}({1})”实体字段映射数据。",
                "AbstractGetResourceDataStep_0", "mmc-pfcs-mservice",
                new Object[] {dataSource.getString("name"), dataSource.getString("number")});
            logRecorder.createSubStepLog(i + 1, subStepDesc, stepIdx);
            logRecorder.updateSubStepLog(i + 1, "entryresult", ExecuteStatus.RUNNING.getAlias());
            // Saved before the fetch, so the RUNNING state is stored while the data loads.
            logRecorder.saveStepLog(false);
            DataSet dataSet = DataSourceFetchDataUtil.getDataSetByModel((Long)dataSource.getPkValue(), null, null);
            // Priority is retyped first, then the missing entity fields are added and the columns
            // selected, so every source reaches the union with one column layout.
            dataSet = updateFieldType(dataSet);
            dataSet = addFields(modelId, dataSet);
            if (resultSet == null) {
                resultSet = dataSet;
            } else {
                resultSet = resultSet.union(dataSet);
            }
            // The timer covers only the counting pass below; milliseconds are turned into minutes
            // with four decimals, rounded up, e.g. 1500 ms gives 0.0250.
            long startTime = System.currentTimeMillis();
            int count = getDataSetCount(dataSet);
            String time = (BigDecimal.valueOf(System.currentTimeMillis() - startTime))
                .divide(BigDecimal.valueOf(60000), 4, RoundingMode.CEILING).toPlainString();
            logRecorder.updateSubStepLog(i + 1, "entryoperatmin", new BigDecimal(time));
            logRecorder.updateSubStepLog(i + 1, "entrydetailmsg", getLogEntryDeialMsg(String.valueOf(count)));
            logRecorder.updateSubStepLog(i + 1, "entryresult", ExecuteStatus.FINISHED.getAlias());
        }
        // This is reached when no scheme entry has isjoincal set, so nothing was fetched or
        // unioned.
        if (resultSet == null) {
            throw new KDBizException("No requirement data retrieved");
        }

        resultSet = sort(resultSet);

        List<DemandData> demandDataList = convertToDemandData(resultSet);
        SchedulingContext schedulingContext = new SchedulingContext();
        schedulingContext.setPlanSchemeId(planSchemeId);
        // The date range is filled in before the context is registered, so any reader of the
        // context sees start and end.
        setSchedulingDateRange(planScheme, schedulingContext);
        schedulingContext.setDemandDataList(demandDataList);
        // Registered under its class, so GetSupplyDataStep can fetch it with env.getService.
        env.putService(SchedulingContext.class, schedulingContext);

        logRecorder.updateStepLog("entryprocessdata", demandDataList.size());
        logRecorder.saveStepLog(false);
        return "";
    }

    /**
     * Rewrites the priority column as integers so it sorts numerically; a data set without a
     * priority column passes through unchanged.
     */
    private DataSet updateFieldType(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        int priorityIndex = rowMeta.getFieldIndex("priority", false);
        if (priorityIndex != -1) {
            Field[] newFields = new Field[fields.length];
            System.arraycopy(fields, 0, newFields, 0, fields.length);
            newFields[priorityIndex].setDataType(DataType.IntegerType);
            dataSet = dataSet.map(new MapFunction() {
                private static final long serialVersionUID = 2401606251219209811L;

                @Override
                public Object[] map(Row row) {
                    Object[] values = RowUtil.toArray(row);
                    Object priority = values[priorityIndex];
                    // A value whose text form is blank becomes -1; anything else goes through
                    // MpsConvertUtils.toInteger. The original value is read before its slot is
                    // overwritten.
                    values[priorityIndex] =
                        StringUtils.isBlank(MpsConvertUtils.toString(values[priorityIndex])) ? -1 : MpsConvertUtils.toInteger(priority);
                    return values;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    // Reports the field array with priority typed IntegerType, so downstream
                    // operations see the converted type.
                    return new RowMeta(newFields);
                }
            });
        }
        return dataSet;
    }

    /**
     * Highest priority first, then earliest date, then smallest quantity; rows given -1 for a
     * blank priority sort after every non-negative priority.
     */
    private DataSet sort(DataSet resultSet) {
        return resultSet.orderBy(new String[] {"priority desc", "date asc", "qty asc"});
    }

    /**
     * Reads the fixed column names that the selection in addFields leaves in the data set; the
     * list keeps the sorted row order.
     */
    private List<DemandData> convertToDemandData(DataSet resultSet) {
        List<DemandData> demandDataList = new ArrayList<>(10);
        for (Row row : resultSet) {
            DemandData demandData = new DemandData();
            demandData.setDate(row.getDate("date"));
            demandData.setOrgId(row.getLong("org"));
            demandData.setUnitId(row.getLong("unit"));
            demandData.setQty(row.getBigDecimal("qty"));
            demandData.setProjectId(row.getLong("project"));
            demandData.setMaterialId(row.getLong("material"));
            demandData.setPriority(row.getInteger("priority"));
            demandData.setSourceBillId(row.getString("source_billid"));
            demandData.setSourceBillNo(row.getString("source_billno"));
            demandData.setSourceBillType(row.getString("source_billtype"));
            demandData.setSourceBillEntryId(row.getString("source_billentryid"));
            demandData.setSourceBillEntrySeq(row.getInteger("source_billentryseq"));
            demandDataList.add(demandData);
        }
        return demandDataList;
    }

    /**
     * Iterates a copy, so the original data set, already part of the union, can still be read
     * afterwards.
     */
    private int getDataSetCount(DataSet dataSet) {
        int count = 0;
        for (Row ignored : dataSet.copy()) {
            count++;
        }
        return count;
    }

    /**
     * Start is proplandate, or today at midnight when it is empty, moved forward by planlockdays
     * when positive; end is start plus plandays minus one. E.g. a start on the 1st, lock 2 and
     * plan days 7 give a start on the 3rd and an end on the 9th.
     */
    private void setSchedulingDateRange(DynamicObject planScheme, SchedulingContext schedulingContext) {
        Calendar calendar = Calendar.getInstance();
        Date startDate = planScheme.getDate("proplandate");
        if (startDate == null) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.setTime(startDate);
        }
        int delayDays = planScheme.getInt("planlockdays");
        if (delayDays > 0) {
            calendar.add(Calendar.DAY_OF_MONTH, delayDays);
        }
        startDate = calendar.getTime();
        // plandays includes the start day itself, so a value of 0 or 1 gives an end equal to the
        // start.
        int planDays = planScheme.getInt("plandays") - 1;
        if (planDays < 0) {
            planDays = 0;
        }
        calendar.add(Calendar.DAY_OF_MONTH, planDays);
        Date endDate = calendar.getTime();
        schedulingContext.setStartDate(startDate);
        schedulingContext.setEndDate(endDate);
    }

    /**
     * Keeps only the scheme entries flagged isjoincal and returns their datasourcenum objects in
     * entry order.
     */
    private List<DynamicObject> getComputableDemandDataSources(DynamicObject planScheme) {
        DynamicObjectCollection entryEntities = planScheme.getDynamicObjectCollection("entryentity");
        return (List<DynamicObject>)entryEntities.stream()
            .filter(entryEntity -> entryEntity.getBoolean("isjoincal"))
            .map(entryEntity -> entryEntity.getDynamicObject("datasourcenum"))
            .collect(Collectors.toList());
    }

    /**
     * Loads the business entity of the model's resource register config, adds every entity field
     * the fetched data set lacks, then selects exactly the entity's fields in its field map order,
     * dropping any extra source columns.
     */
    private DataSet addFields(Long modelId, DataSet dataSet) {
        DynamicObject resourceRegisterConfig = BusinessDataServiceHelper.loadSingleFromCache(modelId,
            "mrp_resourceregister_cf", "businessentity_id");
        MainEntityType dataEntityType =
            MetadataServiceHelper.getDataEntityType(resourceRegisterConfig.getString("businessentity_id"));

        Map<String, IDataEntityProperty> fieldMap = dataEntityType.getAllFields();
        Set<String> allFields = new HashSet<>(fieldMap.keySet());
        Set<String> fields =
            Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).collect(Collectors.toSet());

        // After this, allFields holds only the entity fields absent from the source.
        allFields.removeIf(fields::contains);

        dataSet = doAddFields(dataSet, fieldMap, allFields);

        return dataSet.select(fieldMap.keySet().toArray(new String[0]));
    }

    /**
     * Each missing field gets the expression MpsPlanDataSetUtils.getExpr builds from its property;
     * an empty set leaves the data set untouched.
     */
    private DataSet doAddFields(DataSet dataSet, Map<String, IDataEntityProperty> fieldMap, Set<String> allFields) {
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

    /**
     * Builds the localized row count message written to a sub-step's detail.
     */
    private String getLogEntryDeialMsg(String count) {
        return ResManager.loadKDString("获取数据行数：{0}", "AbstractGetResourceDataStep_1", "mmc-pfcs-mservice",
            new Object[] {count});
    }
}
