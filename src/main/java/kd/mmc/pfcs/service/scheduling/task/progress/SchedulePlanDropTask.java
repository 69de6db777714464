/*
 * Turns a JSON list of schedule plans into bills of a configurable target entity and then writes
 * the results back to the plans and their unscheduled source orders. The task reads the target
 * entity and plan list from the parameters. It pushes plans through a conversion in batches of
 * ten, saves each batch, and records which plans got a saved bill. It then updates the plans and
 * order rows in one new transaction. Instance fields carry state across these steps, so drop must
 * finish all batches before reWritePlanAndOrder runs. Progress runs 0–50 for generation, 50–75 for
 * plan write-back and 75–100 for order write-back.
 */
package kd.mmc.pfcs.service.scheduling.task.progress;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.botp.ConvertRuleReader;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModel;

/**
 * @Description
 * 排产计划投放
 */
public class SchedulePlanDropTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SchedulePlanDropTask.class);

    /**
     * 排产计划实体
     */
    private static final String SOURCE_ENTITY = "pfcs_schedulplan_s";

    /**
     * 目标实体，即工单实体
     */
    private String targetEntity;

    /**
     * Ids of plans whose generated bill saved successfully, filled only by
     * setPlanToMftOrderRelation; it decides which plans get written back and is returned to the
     * caller as successPlanIDs.
     */
    private Set<Long> successPlanIDs = new HashSet<>(8);

    /**
     * Plan id to a row holding only id and billno, queried once in doExecute. It stays empty if
     * the task fails before that query, so getErrMsg then yields an empty list.
     */
    private Map<Long, DynamicObject> sourceObjMap = new HashMap<>(2);

    /**
     * Plan id to the saved target bill, filled alongside successPlanIDs, so every successful plan
     * id has an entry here when write-back reads it.
     */
    private Map<Long, DynamicObject> planToMtfOrderMap = new HashMap<>(8);

    /**
     * Per-plan push and save failure lines joined with CRLF, returned as msg only when something
     * was added.
     */
    private StringJoiner failMsg = new StringJoiner("\r\n");

    /**
     * Exceptions are not rethrown: they are logged, and the caller gets a message naming the plans
     * not in successPlanIDs, plus the partial results, but no final 100 progress.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        try {
            // 执行投放操作
            doExecute(requestContext, params);
        } catch (Exception e) {
            logger.error("【排产计划投放】执行异常", e);
            Map<String, Object> result = new HashMap<>(16);
            result.put("msg", ResManager.loadKDString("投放过程中出现错误，排产计划（", "SchedulePlanDropTask_0", "mmc-pfcs-service", new Object[0])
                + getErrMsg() + ResManager.loadKDString("）投放失败，详情请联系管理员查看日志。",
                "SchedulePlanDropTask_1", "mmc-pfcs-service", new Object[0]));
            result.put("successPlanIDs", successPlanIDs);
            result.put("dropScheduleNums", sourceObjMap.size());
            feedbackCustomdata(result);
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(msg);
        }
    }

    /**
     * Billnos of queried plans that did not succeed, comma-joined in map iteration order; e.g.
     * plans P1, P2, P3 with P2 succeeded gives "P1,P3".
     */
    private String getErrMsg() {
        return sourceObjMap.entrySet().stream()
            .filter(entry -> !successPlanIDs.contains(entry.getKey()))
            .map(entry -> entry.getValue().getString("billno"))
            .collect(Collectors.joining(","));
    }

    private void doExecute(RequestContext requestContext, Map<String, Object> params) {
        feedbackProgress(0, ResManager.loadKDString("开始投放", "SchedulePlanDropTask_2", "mmc-pfcs-service", new Object[0]), null);

        // 获取目标实体
        Object targetEntityObj = params.get("targetEntity");
        // A missing or empty target entity ends the task at 100 with a message, before any plan is
        // read.
        if (targetEntityObj == null || String.valueOf(targetEntityObj).isEmpty()) {
            Map<String, Object> res = new HashMap<>(2);
            res.put("msg", ResManager.loadKDString("投放失败，未配置目标单据实体，请在投放设置中配置。",
                "SchedulePlanDropTask_10", "mmc-pfcs-service", new Object[0]));
            feedbackCustomdata(res);
            feedbackProgress(100, ResManager.loadKDString("投放结束", "SchedulePlanDropTask_4",
                "mmc-pfcs-service", new Object[0]), null);
            return;
        }
        targetEntity = String.valueOf(targetEntityObj);

        // 排产计划数据
        Object data = params.get("data");
        // A null result means data was not a JSON string; it is treated like an empty list.
        List<ScheduleTableInteractModel> dataList = transferData(data);
        if (dataList == null || dataList.size() == 0) {
            Map<String, Object> res = new HashMap<>(2);
            res.put("msg", ResManager.loadKDString("投放失败，没有可用的排产计划",
                "SchedulePlanDropTask_3", "mmc-pfcs-service", new Object[0]));
            feedbackCustomdata(res);
            feedbackProgress(100, ResManager.loadKDString("投放结束", "SchedulePlanDropTask_4",
                "mmc-pfcs-service", new Object[0]), null);
            return;
        }
        // toMap throws on duplicate plan ids, and execute reports that exception as a failure.
        Map<Long, ScheduleTableInteractModel> dataMap = dataList.stream()
            .collect(Collectors.toMap(ScheduleTableInteractModel::getPlanId, v1 -> v1));

        /*
         * 投放逻辑
         * 1、生成工单
         * 2、回写排产计划、待排产订单
         * */
        DynamicObjectCollection sourceObjs = QueryServiceHelper.query(SOURCE_ENTITY, "id,billno",
            new QFilter[]{new QFilter("id", "in", dataMap.keySet())});
        // Only plans still found in the database end up here, so dropScheduleNums can be smaller
        // than the number of plans sent.
        sourceObjMap = sourceObjs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        int total = dataMap.size();
        int index = 0;
        // Batches of ten with progress index*50/total in integer math; e.g. 25 plans report 20,
        // 40, then 50 for the final batch of five.
        int groupCount = 10;
        List<Long> groupList = new ArrayList<>(10);
        try {
            for (Iterator<Entry<Long, ScheduleTableInteractModel>> iterator =
                dataMap.entrySet().iterator(); iterator.hasNext(); ) {
                Entry<Long, ScheduleTableInteractModel> next = iterator.next();
                index++;
                groupList.add(next.getKey());
                if (groupList.size() == groupCount) {
                    drop(groupList);
                    groupList.clear();
                    feedbackProgress(index * 50 / total, ResManager.loadKDString("生成工单",
                        "SchedulePlanDropTask_5", "mmc-pfcs-service", new Object[0]), null);
                }
            }
            if (groupList.size() > 0) {
                drop(groupList);
                feedbackProgress(index * 50 / total, ResManager.loadKDString("生成工单",
                    "SchedulePlanDropTask_5", "mmc-pfcs-service", new Object[0]), null);
            }
        } catch (Exception e) {
            // Plans already saved in earlier batches are still linked and counted before the error
            // propagates; if this write-back itself throws, its exception replaces the original
            // one.
            reWritePlanAndOrder(dataMap);
            throw e;
        }

        reWritePlanAndOrder(dataMap);

        Map<String, Object> res = new HashMap<>(2);
        res.put("successPlanIDs", successPlanIDs);
        res.put("dropScheduleNums", sourceObjMap.size());
        if (failMsg.length() > 0) {
            res.put("msg", failMsg.toString());
        }
        feedbackCustomdata(res);

        feedbackProgress(100, ResManager.loadKDString("投放结束", "SchedulePlanDropTask_4", "mmc-pfcs-service", new Object[0]), null);
    }

    private void reWritePlanAndOrder(Map<Long, ScheduleTableInteractModel> dataMap) {
        Map<Long, ScheduleTableInteractModel> successDataMap = dataMap.entrySet().stream().filter(
            entry -> successPlanIDs.contains(entry.getKey())).collect(Collectors.toMap(Entry::getKey, Entry::getValue));
        // 回写计划
        Set<Long> orderids = new HashSet<>(8);
        Map<String, BigDecimal> pushNumMap = new HashMap<>(8);  // key：来源订单id_排产线id
        QFilter filter = new QFilter("id", "in", successDataMap.keySet());
        DynamicObject[] sourceObjs = BusinessDataServiceHelper.load(SOURCE_ENTITY, "id,biztype,scheduleline,sourceorderid,scheduleqty,targetbillentity,targetbillno,targetbillid", new QFilter[]{filter});
        int i = 0;
        for (DynamicObject sourceObj : sourceObjs) {
            i++;
            sourceObj.set("biztype", "C");
            DynamicObject targetObj = planToMtfOrderMap.get(sourceObj.getLong("id"));
            sourceObj.set("targetbillid", targetObj.getLong("id"));
            sourceObj.set("targetbillno", targetObj.getString("billno"));
            sourceObj.set("targetbillentity", targetEntity);
            orderids.add(sourceObj.getLong("sourceorderid"));
            String key = sourceObj.getLong("sourceorderid") + "_" +
                    sourceObj.getLong("scheduleline_id");
            BigDecimal pushNum = pushNumMap.getOrDefault(key, BigDecimal.valueOf(0L));
            pushNum = pushNum.add(sourceObj.getBigDecimal("scheduleqty"));
            pushNumMap.put(key, pushNum);
            // Uses integer math for progress; an empty array skips the loop, so the length is
            // never a zero divisor.
            feedbackProgress(50 + i * 25 / sourceObjs.length,
                ResManager.loadKDString("反写排产计划", "SchedulePlanDropTask_6",
                    "mmc-pfcs-service", new Object[0]), null);
        }

        // 回写订单
        filter = new QFilter("id", "in", orderids);
        DynamicObject[] orders = BusinessDataServiceHelper.load("pfcs_unscheduledorders",
            "id,schedustatus,pushnum,locknum,orderqty,entryentity.appointline",
            new QFilter[]{filter});
        i = 0;
        for (DynamicObject order : orders) {
            i++;
            long orderid = order.getLong("id");
            BigDecimal pushNumSum = BigDecimal.valueOf(0L);
            DynamicObjectCollection entry = order.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryObj : entry) {
                long lineid = entryObj.getLong("appointline.id");
                String key = orderid + "_" + lineid;
                // Each row's updated pushnum is added, including rows with no pushed quantity,
                // whose pushnum is unchanged. Because handlerOrderNum stores the leftover back
                // under the key, a second row with the same line consumes what the first could not
                // take.
                pushNumSum = pushNumSum.add(handlerOrderNum(entryObj, pushNumMap, key));
            }
            BigDecimal orderqty = order.getBigDecimal("orderqty");
            // A zero total leaves the status as is. A total equal to orderqty gives G, and any
            // other positive total gives F; e.g. orderqty 100 gives G at 100 and F at 60.
            // compareTo ignores scale, so 100 and 100.00 match.
            if (pushNumSum.compareTo(BigDecimal.ZERO) > 0) {
                if (pushNumSum.compareTo(orderqty) == 0) {
                    order.set("schedustatus", "G"); // 并行投放状态 改为【G-全部下达】
                } else {
                    order.set("schedustatus", "F"); // 并行投放状态 改为【F-部分下达】
                }
            }
            feedbackProgress(75 + i * 25 / orders.length, ResManager.loadKDString("反写待排产订单",
                "SchedulePlanDropTask_7", "mmc-pfcs-service", new Object[0]), null);
        }
        // 开启独立事务进行保存
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 保存回写数据
                SaveServiceHelper.save(sourceObjs);
                SaveServiceHelper.save(orders);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Moves the plan quantity into the row's pushnum, capped by the row's locknum, and returns the
     * new pushnum. For example, plan 30, lock 50 and push 10 give push 40, lock 20 and leftover 0.
     * Plan 80, lock 50 and push 10 give push 60, lock 0 and leftover 30, which is stored back
     * under the key.
     */
    private BigDecimal handlerOrderNum(DynamicObject entryObj, Map<String, BigDecimal> pushNumMap, String key) {
        BigDecimal planPushNum = pushNumMap.getOrDefault(key, BigDecimal.valueOf(0L));
        BigDecimal orderPushnum = entryObj.getBigDecimal("pushnum");
        BigDecimal locknum = entryObj.getBigDecimal("locknum");
        // 排产计划的下达数和行上的锁定数作比较
        if (planPushNum.compareTo(locknum) <= 0) {
            // 计划的下达数不大于行上的锁定数
            BigDecimal newPushNum = planPushNum.add(orderPushnum);  // 行上的下达数累加
            entryObj.set("pushnum", newPushNum);
            entryObj.set("locknum", locknum.subtract(planPushNum));    // 更新锁定数，行上的锁定数减去计划下达数
            pushNumMap.put(key, BigDecimal.valueOf(0L));
        } else {
            BigDecimal newPushNum = locknum.add(orderPushnum);
            entryObj.set("pushnum", newPushNum);
            entryObj.set("locknum", BigDecimal.valueOf(0L));
            pushNumMap.put(key, planPushNum.subtract(locknum));     // 投放后计划还剩余多少
        }
        return entryObj.getBigDecimal("pushnum");
    }

    /**
     * Handles one batch: conversion, loading the generated bills, saving them, then recording
     * successes before any failures. A partial conversion failure still saves whatever bills were
     * produced.
     */
    private void drop(List<Long> groupList) {
        // 1、关联生成
        ConvertOperationResult pushResult = pushBySchedulePlan(groupList);
        // 2、加载生成的目标单据
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntity);
        // Lets the conversion result load referenced data for the generated objects through
        // BusinessDataServiceHelper.
        IRefrencedataProvider refDataProvider = (dataEntitys, dataType) ->
            BusinessDataServiceHelper.loadRefence(dataEntitys,dataType);
        List<DynamicObject> targetData = pushResult.loadTargetDataObjects(refDataProvider, mainType);
        // 3、保存生成的结果
        OperationResult saveResult = saveTargetBills(targetData);
        // 保存成功的单据数据，其中包含计划和工单的相关信息，查询并设置其关联关系
        setPlanToMftOrderRelation(saveResult.getSuccessPkIds(), targetData);
        // 生成和保存都成功则直接返回
        if (pushResult.isSuccess() && saveResult.isSuccess()) {
            return;
        }
        // 生成或保存失败收集下错误信息
        if (saveResult.getAllErrorOrValidateInfo().size() > 0) {
            HandlerSaveFailMsg(targetData, saveResult);
        }

        if (!pushResult.isSuccess()) {
            String strFormat = ResManager.loadKDString("排产计划（编号：%1s）下游单据生成失败，提示：%2s",
                "SchedulePlanDropTask_8", "mmc-pfcs-service", new Object[0]);
            // Each conversion report is turned into a line using the plan billno found by its bill
            // id in sourceObjMap.
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                DynamicObject planObj = sourceObjMap.get(billReport.getBillId());
                failMsg.add(String.format(strFormat, planObj.getString("billno"), billReport.getFailMessage()));
            }
        }
    }

    /**
     * Links each saved bill back to plans. For every row of its treeentryentity, the row's
     * sourcebillnumber is matched against plan billnos. A bill built from several plans is
     * therefore mapped from each of them.
     */
    private void setPlanToMftOrderRelation(List<Object> successPkIds, List<DynamicObject> targetData) {
        Map<Long, DynamicObject> targetIdToObjMap = targetData.stream()
            .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // Billno to id over all queried plans; toMap throws if two plans share a billno.
        Map<String, Long> planBillnoToIdMap = sourceObjMap.values().stream()
            .collect(Collectors.toMap(k -> k.getString("billno"), v -> v.getLong("id")));
        for (Object successPkId : successPkIds) {
            DynamicObject targetObj = targetIdToObjMap.get(successPkId);
            DynamicObjectCollection treeentryentity = targetObj.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entryRow : treeentryentity) {
                Long planid = planBillnoToIdMap.get(entryRow.getString("sourcebillnumber"));
                successPlanIDs.add(planid);
                planToMtfOrderMap.put(planid, targetObj);
            }
        }
    }

    /**
     * Writes one failure line per tree entry row of each bill named by a save error, using that
     * row's source billno. Several errors on one bill repeat its lines.
     */
    private void HandlerSaveFailMsg(List<DynamicObject> targetData, OperationResult saveResult) {
        // 保存失败的单据信息，其是包含错误信息对应的目标单据信息主键
        Map<Long, DynamicObject> targetIdToObjMap = targetData.stream()
            .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        List<IOperateInfo> allErrors = saveResult.getAllErrorOrValidateInfo();
        String strFormat = ResManager.loadKDString("排产计划（编号：%1s）下游单据保存失败，提示：%2s",
            "SchedulePlanDropTask_9", "mmc-pfcs-service", new Object[0]);
        for (IOperateInfo allError : allErrors) {
            Object pkValue = allError.getPkValue();
            String message = allError.getMessage();
            DynamicObject targetDyn = targetIdToObjMap.get(pkValue);
            DynamicObjectCollection treeentryentity = targetDyn.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entryRow : treeentryentity) {
                failMsg.add(String.format(strFormat, entryRow.getString("sourcebillnumber"), message));
            }
        }
    }

    /**
     * Runs the target entity's save operation on the generated bills, passing three option
     * variables that operation can read, and returns the per-bill result.
     */
    private OperationResult saveTargetBills(List<DynamicObject> targetData) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("planInvokeOrderSave", "planInvokeOrderSave");
        option.setVariableValue("needlog", "true");
        option.setVariableValue("ishasright", "true");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetEntity,
            targetData.toArray(new DynamicObject[0]), option);
        return saveResult;
    }

    /**
     * Builds the push request for one batch, one selected row per plan id. The conversion report
     * is requested so drop can read per-plan failure messages.
     */
    private ConvertOperationResult pushBySchedulePlan(List<Long> groupList) {
        // 构造参数
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(SOURCE_ENTITY);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setBuildConvReport(true);
        pushArgs.setHasRight(true);

        // 排产计划到目标单据的转换规则，存在多条时取第一条
        ConvertRuleReader reader = new ConvertRuleReader();
        // When several rules link the plan entity to the target, the first id returned is used;
        // with none, no rule id is set.
        List<String> ruleIds = reader.loadRuleIds(SOURCE_ENTITY, targetEntity, false);
        if (ruleIds != null && !ruleIds.isEmpty()) {
            pushArgs.setRuleId(ruleIds.get(0));
        }

        // 选中行
        List<ListSelectedRow> selectedRows = new ArrayList<>(groupList.size());
        for (Long planId : groupList) {
            ListSelectedRow listSelectedRow = new ListSelectedRow(planId);
            selectedRows.add(listSelectedRow);
        }
        pushArgs.setSelectedRows(selectedRows);
        return ConvertServiceHelper.push(pushArgs);
    }

    /**
     * Only a String is parsed, as a JSON array of ScheduleTableInteractModel; any other type
     * returns null.
     */
    private List<ScheduleTableInteractModel> transferData(Object data) {
        if (data instanceof String) {
            logger.info("排产计划投放data:" + data.toString());
            return SerializationUtils.fromJsonStringToList((String)data, ScheduleTableInteractModel.class);
        }
        return null;
    }
}
