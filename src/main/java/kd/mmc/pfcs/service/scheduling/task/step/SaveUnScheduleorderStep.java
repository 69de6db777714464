/*
 * Persists the calculated demand rows as pfcs_unscheduledorders records. doExecute turns the
 * orderDataSet parameter into plain objects, fills the base quantity and the system data source,
 * and hands them to saveOrders. saveOrders matches each row to stored orders by source bill id and
 * entry id. Unchanged orders only get the current log id, changed ones get the differing fields
 * copied and change messages, and unmatched ones are inserted with new ids and bill numbers. All
 * writes run in one new transaction that rolls back on any failure.
 */
package kd.mmc.pfcs.service.scheduling.task.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.consts.ScheduleGetOrderExcepetion;
import kd.mmc.pfcs.common.enums.schedule.OrderDataSourceEnum;
import kd.mmc.pfcs.common.util.DynamicObjectUtils;
import kd.mmc.pfcs.common.util.ErrorHelper;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.step.AbstractCalculationStep;

public class SaveUnScheduleorderStep extends AbstractCalculationStep {

    private final static Log logger = LogFactory.getLog(SaveUnScheduleorderStep.class);

    public SaveUnScheduleorderStep(long id, String name, int order) {
        super(id, name, order);
    }

    /**
     * These fields decide whether a stored order has changed, and they are copied onto it when it
     * has; a field outside this list is never refreshed on an existing order.
     */
    private static List<String> updateField = new ArrayList<>(10);
    /**
     * Inserts copy the compared fields plus numbering, status, data source and log id; billno is
     * overwritten afterwards in doInsertOrder.
     */
    private static List<String> insertField = new ArrayList<>(10);

    static {
        updateField.add("productorg_id");
        updateField.add("demandorg_id");
        updateField.add("sourcebillno");
        updateField.add("sourcebillid");
        updateField.add("sourceseq");
        updateField.add("sourcebillentryid");
        updateField.add("materiel_id");
        updateField.add("auxiliary_id");
        updateField.add("tracknumber_id");
        updateField.add("baseunit_id");
        updateField.add("demanddate");

        updateField.add("sourcebilltype");
        updateField.add("sourceentity_id");
        updateField.add("project_id");
        updateField.add("orderqty");
        updateField.add("sourceunit_id");
        updateField.add("orderbaseqty");

        insertField.addAll(updateField);
        insertField.add("billno");
        insertField.add("billstatus");
        insertField.add("schedustatus");
        insertField.add("datasource");
        insertField.add("ctxid");

    }

    @Override
    protected void doExecute(CalculationContext calculationContext) {
        DataSet orderDataSet = (DataSet) calculationContext.getParams().get("orderDataSet");
        // Each base data column is duplicated under its _id name, so the plain objects built below
        // expose the property names used by updateField and insertField.
        orderDataSet = orderDataSet.addField("productorg", "productorg_id");
        orderDataSet = orderDataSet.addField("demandorg", "demandorg_id");
        orderDataSet = orderDataSet.addField("materiel", "materiel_id");
        orderDataSet = orderDataSet.addField("auxiliary", "auxiliary_id");
        orderDataSet = orderDataSet.addField("tracknumber", "tracknumber_id");
        orderDataSet = orderDataSet.addField("baseunit", "baseunit_id");

        orderDataSet = orderDataSet.addField("sourceentity", "sourceentity_id");
        orderDataSet = orderDataSet.addField("project", "project_id");
        orderDataSet = orderDataSet.addField("sourceunit", "sourceunit_id");

        orderDataSet = orderDataSet.addField("ctxid", "ctxid");
        // Plain objects let values be set per row; the whole data set is held in memory from here
        // on.
        DynamicObjectCollection orderColl = ORM.create().toPlainDynamicObjectCollection(orderDataSet);
        Set<Long> unitSet = new HashSet<>(10);
        // Distinct non-zero base unit ids are collected, so every unit record is read in one
        // query.
        for (DynamicObject orderDyn : orderColl) {
            addBasedataValue(unitSet, orderDyn.getLong("baseunit_id"));
        }
        DynamicObject[] unitDyns = BusinessDataServiceHelper.load("bd_measureunits", "id,precision,precisionaccount", new QFilter[]{new QFilter("id", "in", unitSet)});
        Map<Long, DynamicObject> unitMap = new HashMap<>(8);
        for (DynamicObject obj : unitDyns) {
            unitMap.put(obj.getLong("id"), obj);
        }
        for (DynamicObject orderDyn : orderColl) {
            long unitId = orderDyn.getLong("baseunit_id");
            DynamicObject unitDyn = unitMap.get(unitId);
            // Rows whose base unit was not loaded keep their incoming orderbaseqty; otherwise it
            // is converted from the source unit and order quantity, passing the loaded unit with
            // its precision fields.
            if (unitDyn != null) {
                orderDyn.set("orderbaseqty", SchedulePlanHelper.getDesQtyConv(orderDyn.getLong("materiel_id"), orderDyn.getLong("sourceunit_id"),
                        orderDyn.getBigDecimal("orderqty"), unitDyn));
            }
            // datasource is in insertField but not in updateField, so this value is written only
            // on newly inserted orders.
            orderDyn.set("datasource", OrderDataSourceEnum.SYS.getValue());
        }
        saveOrders(calculationContext, orderColl);
    }

    private void addBasedataValue(Set<Long> idList, Long baseDataId) {
        // Zero ids are skipped so that empty base data references stay out of the IN filter.
        if (baseDataId.longValue() != 0) {
            idList.add(baseDataId);
        }
    }

    private void saveOrders(CalculationContext calculationContext, DynamicObjectCollection orderColl) {

        Set<Long> sourceBillIdList = new HashSet<>(10);
        Map<String, DynamicObject> orderMap = new HashMap<>(orderColl.size());
        for (DynamicObject orderDyn : orderColl) {
            long sourceBillId = orderDyn.getLong("sourcebillid");
            long sourceBillEntryId = orderDyn.getLong("sourcebillentryid");
            sourceBillIdList.add(sourceBillId);
            // The key is sourcebillid_sourcebillentryid. Duplicate keys keep the last row: two
            // rows keyed 100_5 leave only the second.
            orderMap.put(sourceBillId + "_" + sourceBillEntryId, orderDyn);

        }
        /**
         * 原来的数据
         */
        Map<String, DynamicObject> oldOrderMap = getOldOrderMap(sourceBillIdList);
        List<DynamicObject> addList = new ArrayList<>(10);
        List<DynamicObject> updateList = new ArrayList<>(10);
        List<Object> updateLogIdList = new ArrayList<>();
        // Each new row takes one of three paths: stored and identical, stored and changed, or not
        // stored.
        for (Map.Entry<String, DynamicObject> newOrderEntry : orderMap.entrySet()) {
            DynamicObject newOrderDyn = newOrderEntry.getValue();
            DynamicObject oldOrderDyn = oldOrderMap.get(newOrderEntry.getKey());
            if (oldOrderDyn != null) {
                // Identical orders are not saved; only their ctxid is rewritten by SQL in
                // updateLogId, so their modifier and modifytime stay as they were.
                if (orderDynEquals(newOrderDyn, oldOrderDyn)) {
                    // 不用更新
                    updateLogIdList.add(oldOrderDyn.getPkValue());
                    continue;
                }
                // Change messages must be built before the copy loop, because they compare against
                // old values that the loop overwrites.
                dealEexceptionMessage(newOrderDyn, oldOrderDyn);
                for (String field : updateField) {
                    if (!DynamicObjectUtils.fieldValueEquals(newOrderDyn, oldOrderDyn, field)) {
                        oldOrderDyn.set(field, newOrderDyn.get(field));
                    }
                }
                // Nothing of an order in status A is scheduled, so it stays unscheduled for its new
                // order quantity.
                if (StringUtils.equals("A", oldOrderDyn.getString("schedustatus"))) {
                    oldOrderDyn.set("orderunscheduledqty", oldOrderDyn.get("orderqty"));
                }
                // ctxid ties the order to the current calculation log, whether or not any field
                // changed.
                oldOrderDyn.set("ctxid", calculationContext.getLogId());
                updateList.add(oldOrderDyn);
            } else {
                newOrderDyn.set("ctxid", calculationContext.getLogId());
                addList.add(newOrderDyn);
            }
        }
        // requiresNew gives these writes their own transaction, so inserts, updates and log id
        // changes commit or roll back together. The exception is rethrown wrapped, so the step
        // fails.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                doInsertOrder(calculationContext, addList);
                doUpdateOrder(updateList);
                updateLogId(calculationContext, updateLogIdList);
            } catch (Exception ex) {
                logger.error("保存待排产订单失败：", ex);
                txHandle.markRollback();
                throw new RuntimeException(ex);
            }
        }
    }

    private static void updateLogId(CalculationContext calculationContext, List<Object> updateLogIdList) {
        // Nothing is executed when every order was new or changed.
        if (CollectionUtils.isNotEmpty(updateLogIdList)) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            // This plain SQL against the scm route sets fctxid directly, without the save
            // operation.
            sqlBuilder.append("update t_pfcs_unscheduledorders set fctxid = ? where ", new Object[]{calculationContext.getLogId()});
            sqlBuilder.appendIn(" fid ", updateLogIdList);
            DB.execute(DBRoute.of("scm"), sqlBuilder);
        }
    }


    /**
     * 获取原来的数据
     */
    private Map<String, DynamicObject> getOldOrderMap(Set<Long> sourceBillIdList) {
        // Every stored order of the same source bills is loaded, including entries absent from the
        // new data; those are never touched, because only keys present in orderMap are looked up.
        QFilter qFilter = new QFilter("sourcebillid", "in", sourceBillIdList);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pfcs_unscheduledorders");
        List<Object> oldIdList = QueryServiceHelper.queryPrimaryKeys("pfcs_unscheduledorders", new QFilter[]{qFilter}, null, -1);
        DynamicObject[] orderDyns = BusinessDataServiceHelper.load(oldIdList.toArray(new Object[0]), dataEntityType);
        Map<String, DynamicObject> oldOrderMap = new HashMap<>(orderDyns.length);
        for (DynamicObject orderDyn : orderDyns) {
            // The key format matches orderMap, so the two maps line up entry for entry.
            oldOrderMap.put((orderDyn.getLong("sourcebillid") + "_" + orderDyn.getLong("sourcebillentryid")), orderDyn);
        }
        return oldOrderMap;
    }

    /**
     * 信息变更提示
     */
    private void dealEexceptionMessage(DynamicObject newOrderDyn, DynamicObject oldOrderDyn) {
        // Messages are produced only when the stored schedule status is not "A", and each message
        // ends with CRLF.
        if (!StringUtils.equals("A", oldOrderDyn.getString("schedustatus"))) {
            StringBuilder exceptionMessage = new StringBuilder();
            if (!DynamicObjectUtils.fieldValueEquals(newOrderDyn, oldOrderDyn, "materiel_id")) {// 物料变更
                exceptionMessage.append(ScheduleGetOrderExcepetion.maChange()).append("\r\n");
            }
            BigDecimal newOrderQty = newOrderDyn.getBigDecimal("orderqty");// 待排产订单数量
            BigDecimal oldOrderQty = oldOrderDyn.getBigDecimal("orderqty");// 排产需求数量
            // compareTo ignores scale, so 10 and 10.00 count as equal. A lower new quantity adds
            // the decrease message and a higher one the increase message.
            if (newOrderQty.compareTo(oldOrderQty) < 0) {// 需求数量减少导致待排产订单数量减少
                exceptionMessage.append(ScheduleGetOrderExcepetion.orderQtyChangeMore()).append("\r\n");
            } else if (newOrderQty.compareTo(oldOrderQty) > 0) {// 需求数量增加
                exceptionMessage.append(ScheduleGetOrderExcepetion.orderQtyChange()).append("\r\n");
            }
            if (!DynamicObjectUtils.fieldValueEquals(newOrderDyn, oldOrderDyn, "demanddate")) {// 需求时间变更
                exceptionMessage.append(ScheduleGetOrderExcepetion.dateChange()).append("\r\n");
            }
            if (!DynamicObjectUtils.fieldValueEquals(newOrderDyn, oldOrderDyn, "sourceunit_id")) {// 单位变更
                exceptionMessage.append(ScheduleGetOrderExcepetion.unitChange()).append("\r\n");
            }
            if (!DynamicObjectUtils.fieldValueEquals(newOrderDyn, oldOrderDyn, "tracknumber_id")) { // 跟踪号变更
                exceptionMessage.append(ScheduleGetOrderExcepetion.tracknumberChange()).append("\r\n");
            }
            // The stored message is left untouched when nothing changed. A longer text is cut to
            // 255 characters, so a 300-character message keeps its first 255.
            if (exceptionMessage.length() > 0) {
                if (exceptionMessage.length() > 255) {
                    oldOrderDyn.set("exceptionmessage", exceptionMessage.substring(0, 255));
                } else {
                    oldOrderDyn.set("exceptionmessage", exceptionMessage.toString());
                }
            }

        }
    }

    private void doUpdateOrder(List<DynamicObject> updateList) {
        if (CollectionUtils.isNotEmpty(updateList)) {
            // One timestamp is shared by every order updated in this batch.
            Date currDate = new Date();
            DynamicObject[] updateDyns = new DynamicObject[updateList.size()];
            for (int i = 0; i < updateList.size(); i++) {
                DynamicObject updateDyn = updateList.get(i);
                updateDyn.set("modifier", RequestContext.get().getCurrUserId());
                updateDyn.set("modifytime", currDate);
                updateDyns[i] = updateDyn;
            }
            OperateOption operateOption = OperateOption.create();
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pfcs_unscheduledorders", updateDyns, operateOption);
            // A failed save becomes a KDBizException carrying the collected error text; the catch
            // in saveOrders then rolls the whole transaction back.
            if (!operationResult.isSuccess()) {
                throw new KDBizException(ErrorHelper.getErrorString(operationResult));
            }
        }
    }

    private void doInsertOrder(CalculationContext calculationContext, List<DynamicObject> addList) {
        if (CollectionUtils.isNotEmpty(addList)) {
            // Bill numbers are requested in one batch, using the first order as the code-rule
            // sample and the context organization id.
            String[] billNos =
                    CodeRuleServiceHelper.getBatchNumber("pfcs_unscheduledorders", addList.get(0),
                            Long.toString(calculationContext.getOrgId()), addList.size());
            // Ids are generated as a block, so every record has its id before the save.
            long[] ids = IDService.get().genLongIds(addList.size());
            String billNo = ScheduleBenchHelper.getDefaultBillNo();
            DynamicObject[] addDyns = new DynamicObject[addList.size()];
            Date currDate = new Date();
            for (int i = 0; i < addList.size(); i++) {
                // A fresh entity object is built, and only insertField values are copied from the
                // plain row onto it.
                DynamicObject addDyn =
                        ORM.create().newDynamicObject("pfcs_unscheduledorders");
                DynamicObject addPlainDyn = addList.get(i);
                for (String field : insertField) {
                    addDyn.set(field, addPlainDyn.get(field));
                }
                // A new order is unscheduled for its whole order quantity.
                addDyn.set("orderunscheduledqty", addPlainDyn.get("orderqty"));
                // If the service does not return exactly one number per order, every order falls
                // back to the default number plus its index, for example base_0 and base_1.
                if (billNos != null && billNos.length == addList.size()) {
                    addDyn.set("billno", billNos[i]);
                } else {
                    addDyn.set("billno", billNo + "_" + i);
                }
                addDyn.set("id", ids[i]);
                addDyn.set("creator", RequestContext.get().getCurrUserId());
                addDyn.set("modifier", RequestContext.get().getCurrUserId());
                addDyn.set("createtime", currDate);
                addDyn.set("modifytime", currDate);
                addDyns[i] = addDyn;
            }
            OperateOption operateOption = OperateOption.create();
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pfcs_unscheduledorders", addDyns, operateOption);
            if (!operationResult.isSuccess()) {
                throw new KDBizException(ErrorHelper.getErrorString(operationResult));
            }
        }
    }


    /**
     * Returns true only when every updateField value matches, and stops at the first difference.
     */
    private boolean orderDynEquals(DynamicObject newOrderDyn, DynamicObject oldOrderDyn) {
        for (String field : updateField) {
            boolean equals = DynamicObjectUtils.fieldValueEquals(newOrderDyn,
                    oldOrderDyn, field);
            if (!equals) {
                return false;
            }
        }
        return true;
    }
}
