/*
 * Runs as a scheduled background task that reverses the release of schedule plans to a downstream
 * document type. It reads the target entity and a JSON list of plans from the params. It loads
 * those plans and their linked downstream documents, and deletes only the documents whose
 * billstatus is "A". For each document deleted, it clears the plan's link and moves the plan's
 * quantity on the matching unscheduled-order line from pushed back to locked. Instance fields
 * carry state between the steps: the loaded plans, the plan ids to report, and the accumulated
 * per-plan failure text. Both the normal path and the error paths read them when sending the final
 * result through feedbackCustomdata.
 */
package kd.mmc.pfcs.service.scheduling.task.progress;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModel;

public class SchedulePlanUnDropTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SchedulePlanUnDropTask.class);

    /**
     * Starts empty so that a failure before the plans are loaded reports canceldropNums as 0;
     * afterwards it holds the loaded plans keyed by their primary key.
     */
    private Map<Object, DynamicObject> sourceObjMap = new HashMap<>(2);

    /**
     * Entity of the schedule plans, read in doExecute and reloaded for editing in
     * reWritePlanAndScheduleOrder.
     */
    private static final String SOURCE_ENTITY = "pfcs_schedulplan_s";

    /**
     * Set from params in doExecute before any query runs; execOrderOp uses it as the entity to
     * operate on, so it must not be called earlier.
     */
    private String targetEntity;

    /**
     * 反投放后反写的计划id集合
     */
    private Set<Long> successPlanIDs = new HashSet<>(8);

    /**
     * 反投放校验提示
     */
    private StringJoiner failMsg = new StringJoiner("\r\n");

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // Any exception escaping doExecute is caught here and reported with whatever plan ids and
        // plan count had been gathered, instead of failing the task.
        try {
            doExecute(context, params);
        } catch (Exception e) {
            logger.error("【排产计划反投放】执行异常", e);
            Map<String, Object> result = new HashMap<>(16);
            result.put("msg", ResManager.loadKDString("投放过程中出现错误，详情请联系管理员查看日志。", "SchedulePlanUnDropTask_0", "mmc-pfcs-service", new Object[0]));
            // May still be the initial empty set if the failure happened before the plans were
            // rewritten.
            result.put("successPlanIDs", successPlanIDs);
            result.put("canceldropNums", sourceObjMap.size());
            feedbackCustomdata(result);
            // 异常组装输出日志
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(msg);
        }
    }

    private void doExecute(RequestContext context, Map<String, Object> params) {
        //反投放
        feedbackProgress(0, ResManager.loadKDString("开始反投放", "SchedulePlanUnDropTask_1", "mmc-pfcs-service", new Object[0]), null);
        Object targetEntityObj = params.get("targetEntity");
        // A missing or empty target entity ends the run at once with a message and 100% progress,
        // before anything is queried.
        if (targetEntityObj == null || String.valueOf(targetEntityObj).isEmpty()) {
            Map<String, Object> res = new HashMap<>(2);
            res.put("msg", ResManager.loadKDString("反投放失败，未配置目标单据实体，请在投放设置中配置。", "SchedulePlanUnDropTask_9", "mmc-pfcs-service", new Object[0]));
            feedbackCustomdata(res);
            feedbackProgress(100, ResManager.loadKDString("反投放结束", "SchedulePlanUnDropTask_3", "mmc-pfcs-service", new Object[0]), null);
            return;
        }
        targetEntity = String.valueOf(targetEntityObj);
        Object data = params.get("data");
        List<ScheduleTableInteractModel> dataList = transferData(data);
        // transferData returns null for non-string data, so both a missing payload and an empty
        // JSON list end the run here.
        if (dataList == null || dataList.size() == 0) {
            Map<String, Object> res = new HashMap<>(2);
            res.put("msg", ResManager.loadKDString("反投放失败，没有可用的排产计划", "SchedulePlanUnDropTask_2", "mmc-pfcs-service", new Object[0]));
            feedbackCustomdata(res);
            feedbackProgress(100, ResManager.loadKDString("反投放结束", "SchedulePlanUnDropTask_3", "mmc-pfcs-service", new Object[0]), null);
            return;
        }
        // 1.加载排产计划，按目标单据id分组
        List<Long> planids = dataList.stream().map(ScheduleTableInteractModel::getPlanId).collect(Collectors.toList());
        // Plans whose ids are not found are simply absent from the map, so canceldropNums counts
        // loaded plans, not requested ids.
        sourceObjMap = BusinessDataServiceHelper.loadFromCache(SOURCE_ENTITY,
                "id,billno,targetbillentity,targetbillno,targetbillid,biztype,sourceorderid,scheduleline,scheduleqty",
                new QFilter[]{new QFilter("id", "in", planids)});
        List<Long> mftOrderIDs = sourceObjMap.values().stream().map(obj -> obj.getLong("targetbillid")).collect(Collectors.toList());
        DynamicObjectCollection mftOrders = QueryServiceHelper.query(targetEntity, "id,billstatus",
                new QFilter[]{new QFilter("id", "in", mftOrderIDs)});
        // Several plans may point to the same document; for example two plans with targetbillid 7
        // both land under key 7, so a failure on document 7 names both billnos.
        Map<Long, List<DynamicObject>> orderIDToPlan = sourceObjMap.values().stream().collect(
                Collectors.groupingBy(plan -> plan.getLong("targetbillid")));
        //2.筛选可删除的工单
        List<Object> deleteOrderIDs = deleteMftOrder(mftOrders, orderIDToPlan);
        feedbackProgress(50, ResManager.loadKDString("生产工单删除", "SchedulePlanUnDropTask_4", "mmc-pfcs-service", new Object[0]), null);
        //删除工单与反写在同一事务中
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Returns null when no document is deletable; then no error text is added and no
                // plan is rewritten.
                OperationResult deleteResult = execOrderOp("delete", deleteOrderIDs);
                // Only the ids the delete operation reports as successful are passed on, so plans
                // whose document failed to delete keep their link.
                if (deleteResult != null) {
                    //异常结果识别，输出提示
                    handlerErrorMsg(ResManager.loadKDString("删除", "SchedulePlanUnDropTask_5", "mmc-pfcs-service", new Object[0]), deleteResult, orderIDToPlan);
                    //3.删除成功的工单，反写计划和订单信息
                    reWritePlanAndScheduleOrder(deleteResult.getSuccessPkIds());
                }
            } catch (Exception e) {
                // After rolling back, the method returns early so that the normal result below is
                // not sent a second time.
                tx.markRollback();
                Map<String, Object> result = new HashMap<>(16);
                result.put("msg", ResManager.loadKDString("删除工单，反写计划和订单过程中出现错误，详情请联系管理员查看日志。", "SchedulePlanUnDropTask_6", "mmc-pfcs-service", new Object[0]));
                result.put("successPlanIDs", successPlanIDs);
                result.put("canceldropNums", sourceObjMap.size());
                feedbackCustomdata(result);
                String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error(msg);
                logger.error("【排产计划反投放】删除工单，反写计划和订单异常", e);
                feedbackProgress(100, ResManager.loadKDString("反投放结束", "SchedulePlanUnDropTask_3", "mmc-pfcs-service", new Object[0]), null);
                return;
            }
        }
        Map<String, Object> res = new HashMap<>(2);
        // The message key is added only when some failure text was collected; the plan ids and
        // count are always sent.
        if (failMsg.length() > 0) {
            res.put("msg", failMsg.toString());
        }
        res.put("successPlanIDs", successPlanIDs);
        res.put("canceldropNums", sourceObjMap.size());
        feedbackCustomdata(res);
        feedbackProgress(100, ResManager.loadKDString("反投放结束", "SchedulePlanUnDropTask_3", "mmc-pfcs-service", new Object[0]), null);
    }

    //4.删除工单成功的计划，反写计划和订单信息
    private void reWritePlanAndScheduleOrder(List<Object> deleteOrderSuccessIDs) {
        // A set gives constant-time lookups in the loop below; matching depends on the plan's
        // targetbillid object equalling the returned primary key object.
        Set<Object> deleteOrderSuccessIDset = new HashSet<>(deleteOrderSuccessIDs);
        Set<Long> sheduleOrderIDs = new HashSet<>(8);
        //记录待排产订单的各行记录实际重置数量
        Map<String, BigDecimal> dropNumCount = new HashMap<>(8);
        //4.1反写排产计划，记录待排产订单id，订单行id，排产数量
        QFilter filter = new QFilter("id", "in", sourceObjMap.keySet());
        // Loaded again with load rather than loadFromCache because these objects are modified and
        // saved below.
        DynamicObject[] sourceObjs = BusinessDataServiceHelper.load(SOURCE_ENTITY,
                "id,biztype,scheduleline,sourceorderid,scheduleqty,targetbillentity,targetbillno,targetbillid", new QFilter[]{filter});
        Set<Long> rewrittenPlanIDs = new HashSet<>(8);
        int i = 0;
        for (DynamicObject plan : sourceObjs) {
            //删除成功才重写
            if (deleteOrderSuccessIDset.contains(plan.get("targetbillid"))) {
                // Clears the link to the deleted document and sets biztype to "B" on this plan
                // only; plans whose document was not deleted are saved unchanged.
                plan.set("targetbillid", null);
                plan.set("targetbillno", null);
                plan.set("targetbillentity", null);
                plan.set("biztype", "B");
                rewrittenPlanIDs.add(plan.getLong("id"));
                //待排产订单id
                sheduleOrderIDs.add(plan.getLong("sourceorderid"));
                //待排产订单行
                String key = plan.getLong("sourceorderid") + "_" + plan.getLong("scheduleline_id");
                BigDecimal dropNum = dropNumCount.getOrDefault(key, BigDecimal.ZERO);
                dropNum = dropNum.add(plan.getBigDecimal("scheduleqty"));
                dropNumCount.put(key, dropNum);
                feedbackProgress(50 + (++i * 25 / sourceObjs.length), ResManager.loadKDString("反写排产计划", "SchedulePlanUnDropTask_7", "mmc-pfcs-service", new Object[0]), null);
            }
        }
        //4.2根据排产计划设置待排产订单
        filter = new QFilter("id", "in", sheduleOrderIDs);
        // Only orders referenced by a rewritten plan are loaded, along with their entry rows'
        // appointline.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pfcs_unscheduledorders",
                "id,schedustatus,pushnum,locknum,scheduledunlockqty,orderqty,entryentity.appointline", new QFilter[]{filter});
        //处理待排产订单头和行数量
        i = 0;
        for (DynamicObject order : orders) {
            // Incremented before use so the last order reports exactly 100; with 4 orders, the
            // integer division gives 81, 87, 93 and 100.
            i++;
            long orderid = order.getLong("id");
            // Header totals are reset for each order and rebuilt from its rows after the rows are
            // adjusted, so the status reflects the new quantities.
            BigDecimal pushNum = BigDecimal.ZERO;
            BigDecimal lockNum = BigDecimal.ZERO;
            BigDecimal scheduleUnLockNum = BigDecimal.ZERO;
            DynamicObjectCollection entry = order.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entry) {
                long lineid = entryRow.getLong("appointline.id");
                String key = orderid + "_" + lineid;
                //处理待排产订单行
                handlerOrderEntryNum(entryRow, dropNumCount, key);
                //汇总记录订单头各状态数量
                pushNum = pushNum.add(entryRow.getBigDecimal("pushnum"));
                lockNum = lockNum.add(entryRow.getBigDecimal("locknum"));
                scheduleUnLockNum = scheduleUnLockNum.add(entryRow.getBigDecimal("scheduledunlockqty"));
            }
            //处理待排产订单，排产状态
            handlerOrderScheduleStatus(order, pushNum, lockNum, scheduleUnLockNum);
            // The order's status is set before it is saved, so the status written always matches
            // the row quantities saved with it.
            feedbackProgress(75 + (i * 25 / orders.length), ResManager.loadKDString("反写待排产订单", "SchedulePlanUnDropTask_8", "mmc-pfcs-service", new Object[0]), null);
        }
        //保存所有数据
        try (TXHandle tx = TX.requiresNew()) {
            // Plans and orders are saved together; a failure on either rolls both back.
            try {
                //4.3保存排产计划
                SaveServiceHelper.save(sourceObjs);
                //4.4保存待排产订单
                SaveServiceHelper.save(orders);
            } catch (Exception e) {
                tx.markRollback();
                // Rethrown so the caller's catch also marks its transaction for rollback and
                // reports the error.
                throw e;
            }
        }
        //记录计划id，用于反馈结果
        successPlanIDs = rewrittenPlanIDs;
    }

    //处理待排产订单排产状态
    private void handlerOrderScheduleStatus(DynamicObject order, BigDecimal pushNum, BigDecimal lockNum, BigDecimal scheduleUnLockNum) {
        // Checks run in order and the first match wins. Pushed equal to the order quantity gives
        // "G"; any pushed quantity gives "F"; locked plus unlocked equal to the order quantity
        // gives "C"; any locked or unlocked gives "B"; otherwise the status stays "A". Example:
        // orderqty 100, push 0, lock 40, unlock 60 gives "C". compareTo ignores scale, so 100.00
        // matches 100.
        String scheduleStatus = "A";
        BigDecimal orderNum = order.getBigDecimal("orderqty");
        if (pushNum.compareTo(orderNum) == 0) {
            scheduleStatus = "G";
        } else if (pushNum.compareTo(BigDecimal.ZERO) > 0) {
            scheduleStatus = "F";
        } else if (scheduleUnLockNum.add(lockNum).compareTo(orderNum) == 0) {
            scheduleStatus = "C";
        } else if (scheduleUnLockNum.compareTo(BigDecimal.ZERO) > 0 || lockNum.compareTo(BigDecimal.ZERO) > 0) {
            scheduleStatus = "B";
        }
        order.set("schedustatus", scheduleStatus);
    }

    //处理待排产订单行数量，反投放数量从下推数量转回锁定数量
    private void handlerOrderEntryNum(DynamicObject entryRow, Map<String, BigDecimal> dropNumCount, String key) {
        // Moves at most the row's pushed quantity into locked and keeps any excess for the next
        // row with the same key. Example: undrop 25, push 10, lock 5 gives push 0, lock 15, with
        // 15 left over. Undrop 8, push 10, lock 5 gives push 2, lock 13, with 0 left.
        BigDecimal undropNum = dropNumCount.getOrDefault(key, BigDecimal.ZERO);
        BigDecimal pushnum = entryRow.getBigDecimal("pushnum");
        BigDecimal locknum = entryRow.getBigDecimal("locknum");
        if (undropNum.compareTo(pushnum) > 0) {
            entryRow.set("pushnum", BigDecimal.ZERO);
            entryRow.set("locknum", locknum.add(pushnum));
            dropNumCount.put(key, undropNum.subtract(pushnum));
        } else {
            entryRow.set("pushnum", pushnum.subtract(undropNum));
            entryRow.set("locknum", locknum.add(undropNum));
            //后续其他计划不用处理
            dropNumCount.put(key, BigDecimal.ZERO);
        }
    }

    /**
     * Returns the ids of documents in status "A" for deletion and records a failure message for
     * the plans of every other document. Documents the query did not return are neither deleted
     * nor reported.
     */
    private List<Object> deleteMftOrder(DynamicObjectCollection mftOrders, Map<Long, List<DynamicObject>> orderIDToPlan) {
        //所有的下游单据id
        List<Object> allIDs = mftOrders.stream().map(order -> order.get("id")).collect(Collectors.toList());
        List<Object> deleteOrderIDs = mftOrders.stream().filter(order -> "A".equals(order.getString("billstatus"))).map(order -> order.get("id"))
                .collect(Collectors.toList());
        // removeAll drops every occurrence of a deletable id, leaving only the documents that
        // cannot be deleted.
        allIDs.removeAll(deleteOrderIDs);
        //按未满足的反查对应的排产计划，记录输出
        int i = 1;
        for (Object mftOrderid : allIDs) {
            // orderIDToPlan is keyed by Long, so the lookup finds plans only when the queried id
            // object is a Long.
            List<DynamicObject> plans = orderIDToPlan.get(mftOrderid);
            if (plans != null && plans.size() > 0) {
                String planBillnos = plans.stream().map(plan -> plan.getString("billno")).collect(Collectors.joining(","));
                failMsg.add(ResManager.loadKDString("排产计划（", "SchedulePlanUnDropTask_9", "mmc-pfcs-service", new Object[0])
                        + planBillnos + ResManager.loadKDString("）反投放失败,下游单据已提交或审核。", "SchedulePlanUnDropTask_10", "mmc-pfcs-service", new Object[0]));
            }
            // Spreads the first half of the progress bar over the undeletable documents; with 3
            // documents it reports 16, 33 and 50.
            feedbackProgress(i++ * 50 / allIDs.size(), ResManager.loadKDString("整理生产工单数据", "SchedulePlanUnDropTask_11", "mmc-pfcs-service", new Object[0]), null);
        }
        return deleteOrderIDs;
    }

    //异常识别输出
    private void handlerErrorMsg(String opTitle, OperationResult opResult, Map<Long, List<DynamicObject>> orderIDToPlan) {
        // Each error or validation entry is traced back through its primary key to the plans
        // linked to that document; entries with no matching plans add nothing.
        if (opResult != null) {
            List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
            for (IOperateInfo info : allErrorOrValidateInfo) {
                Object orderid = info.getPkValue();
                List<DynamicObject> plans = orderIDToPlan.get(orderid);
                if (plans != null && plans.size() > 0) {
                    String planBillnos = plans.stream().map(plan -> plan.getString("billno")).collect(Collectors.joining(","));
                    failMsg.add(ResManager.loadKDString("排产计划（", "SchedulePlanUnDropTask_9", "mmc-pfcs-service", new Object[0]) +
                            planBillnos + ResManager.loadKDString("）下游单据", "SchedulePlanUnDropTask_12", "mmc-pfcs-service", new Object[0]) + opTitle +
                            ResManager.loadKDString("失败，提示：", "SchedulePlanUnDropTask_13", "mmc-pfcs-service", new Object[0]) + info.getMessage());
                }
            }
        }
    }

    //执行目标单据操作
    private OperationResult execOrderOp(String opKey, List<Object> orderids) {
        // Returns null for a null or empty id list, so no operation is run; callers must handle
        // null.
        if (orderids != null && orderids.size() > 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            return OperationServiceHelper.executeOperate(opKey, targetEntity, orderids.toArray(new Object[0]), option);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<ScheduleTableInteractModel> transferData(Object data) {
        // Only a JSON string is accepted, and it is logged in full at info level; any other type,
        // including null, yields null.
        if (data instanceof String) {
            logger.info("排产计划反投放data:" + data.toString());
            return SerializationUtils.fromJsonStringToList((String) data, ScheduleTableInteractModel.class);
        }
        return null;
    }
}
