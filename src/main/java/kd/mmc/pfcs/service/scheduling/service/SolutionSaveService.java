/*
 * Saves a batch of scheduling solutions as pfcs_schedule_solution bills. saveSolutions first loads
 * the precision records of every base unit used by non-occupied results. It then scores each
 * solution with three objective evaluators and loads the referenced pfcs_calculate_log records in
 * one query. getSolutionEntity maps each solution into an entity that holds schedule entries and
 * exception rows for unscheduled orders. Each entity is converted to a DynamicObject and given its
 * calnum reference and a code-rule bill number, and then all of them are saved in one operation
 * that throws a KDBizException if it fails.
 */
package kd.mmc.pfcs.service.scheduling.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.util.ConvertObjectHelper;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.metadata.SolutionEntity;
import kd.mmc.pfcs.service.scheduling.model.metadata.SolutionException;
import kd.mmc.pfcs.service.scheduling.model.metadata.SolutionScheduleEntity;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;
import kd.mmc.pfcs.service.scheduling.objective.DeliveryAchievementEvaluator;
import kd.mmc.pfcs.service.scheduling.objective.InventoryOverStockEvaluator;
import kd.mmc.pfcs.service.scheduling.objective.ObjectiveEvaluator;
import kd.mmc.pfcs.service.scheduling.objective.OrderNoSpiltEvaluator;

public class SolutionSaveService {

    /**
     * 保存解决方案
     *
     * @param solutionList
     */
    public static void saveSolutions(List<Solution> solutionList) {
        // Null or empty input is rejected before any database query runs.
        if (CollectionUtils.isEmpty(solutionList)) {
            throw new KDBizException(ResManager.loadKDString("请传入解决方案集合",
                    "SolutionSaveService_0", "mmc-pfcs-service"));
        }
        // 获取所有涉及到的基本单位
        Set<Long> baseUnits = new HashSet<>(10);
        for (Solution solution : solutionList) {
            for (SchedulingResult schedulingResult : solution.getSchedulingResults()) {
                // Occupied results are skipped because getSolutionEntity also drops them, so only
                // units of entries that will actually be saved are loaded.
                if (schedulingResult.isOccupied()) {
                    continue;
                }
                baseUnits.add(schedulingResult.getOrder().getBaseUnitId());
            }
        }
        // One query covers every solution's base units; the resulting unitMap is handed to
        // getSolutionEntity, where a unit absent from the map is passed on as null to the
        // base-quantity conversion.
        DynamicObject[] query = BusinessDataServiceHelper.load("bd_measureunits", "id,precision,precisionaccount", new QFilter[]{new QFilter("id", "in", baseUnits)});
        Map<Long, DynamicObject> unitMap = new HashMap<>(8);
        for (DynamicObject obj : query) {
            unitMap.put(obj.getLong("id"), obj);
        }

        // 计算适应度
        List<ObjectiveEvaluator> evaluatorList = new ArrayList<>(3);
        //库存周转率
        evaluatorList.add(new InventoryOverStockEvaluator("InventoryOverStockEvaluator",
                ResManager.loadKDString("库存周转效率", "SolutionSaveService_1",
                        "mmc-pfcs-service"), 0.0));
        //交期达成率
        evaluatorList.add(new DeliveryAchievementEvaluator("DeliveryAchievementEvaluator",
                ResManager.loadKDString("交期达成率", "SolutionSaveService_2",
                        "mmc-pfcs-service"), 0.0));
        //订单未拆分率
        evaluatorList.add(new OrderNoSpiltEvaluator("OrderNoSpiltEvaluator",
                ResManager.loadKDString("订单未拆分率", "SolutionSaveService_3",
                        "mmc-pfcs-service"), 0.0));

        for (Solution solution : solutionList) {
            for (ObjectiveEvaluator objectiveEvaluator : evaluatorList) {
                // Only the solution is passed in, and the other two arguments are null; the score
                // is stored in the solution's own score map keyed by this evaluator instance,
                // giving three entries per solution.
                double score = objectiveEvaluator.evaluate(solution, null, null);
                solution.getObjectiveScoreMap().put(objectiveEvaluator, score);
            }
        }

        // 预先加载所有解决方案相关的calNum
        Set<Long> calNumIds = new HashSet<>(solutionList.size());
        // calNum ids are gathered first so all log records come from a single query instead of one
        // per solution.
        for (Solution solution : solutionList) {
            String calNumStr = solution.getCalNum();
            if (calNumStr != null && !calNumStr.isEmpty()) {
                try {
                    long id = Long.parseLong(calNumStr);
                    // Blank, non-numeric and non-positive values are left out, so "0" or "-3"
                    // never reach the query.
                    if (id > 0) {
                        calNumIds.add(id);
                    }
                } catch (NumberFormatException ignored) {
                    // 忽略无效的calNum
                }
            }
        }

        // 批量加载所有需要的calNum对象
        Map<Long, DynamicObject> calNumMap = new HashMap<>(calNumIds.size());
        // When no id qualified, the query is skipped and calNumMap stays empty.
        if (!calNumIds.isEmpty()) {
            DynamicObject[] calNumObjs = BusinessDataServiceHelper.load(
                    "pfcs_calculate_log",
                    "id,number",
                    new QFilter[]{new QFilter("id", "in", calNumIds)}
            );
            for (DynamicObject obj : calNumObjs) {
                calNumMap.put(obj.getLong("id"), obj);
            }
        }

        List<DynamicObject> solutionDynList = new ArrayList<>(solutionList.size());
        for (Solution solution : solutionList) {
            SolutionEntity solutionEntity = getSolutionEntity(solution, unitMap);
            DynamicObject solutionDyn = ConvertObjectHelper.convertToDynamicObject(solutionEntity);

            // 使用预加载的calNum批量设置
            String calNumStr = solution.getCalNum();
            // The string is parsed again and looked up in the preloaded map; if the id is unknown
            // or unparsable, calnum keeps whatever the conversion set.
            if (calNumStr != null && !calNumStr.isEmpty()) {
                try {
                    long calNumId = Long.parseLong(calNumStr);
                    DynamicObject calNumDyn = calNumMap.get(calNumId);
                    if (calNumDyn != null) {
                        solutionDyn.set("calnum", calNumDyn);
                    }
                } catch (NumberFormatException ignored) {
                    // 忽略无效的calNum
                }
            }
            solutionDynList.add(solutionDyn);
        }

        // One number is returned per object in list order, so the i-th number goes to the i-th
        // solution; for example, three solutions receive numbers.get(0), get(1) and get(2).
        List<String> numbers = CodeRuleServiceHelper.getNumbers("pfcs_schedule_solution", solutionDynList);
        for (DynamicObject solutionDyn : solutionDynList) {
            solutionDyn.set("billno", numbers.get(solutionDynList.indexOf(solutionDyn)));
        }
        // All bills are saved together in one save operation; on failure its message is rethrown
        // and nothing is returned.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pfcs_schedule_solution",
                solutionDynList.toArray(new DynamicObject[solutionDynList.size()]));
        if (!operationResult.isSuccess()) {
            throw new KDBizException(operationResult.getMessage());
        }
    }

    /**
     * Builds the persisted entity for one solution; it copies the header fields, turns
     * non-occupied scheduling results into numbered schedule entries, and turns unscheduled orders
     * into exception rows.
     */
    private static SolutionEntity getSolutionEntity(Solution solution, Map<Long, DynamicObject> unitMap) {
        SolutionEntity solutionEntity = new SolutionEntity();
        // This bill number is overwritten by the code-rule number in saveSolutions after
        // conversion.
        solutionEntity.setBillNo(solution.getId());
        // Every new bill gets the fixed status code "A".
        solutionEntity.setBillStatus("A");
        String calNumStr = solution.getCalNum();
        if (calNumStr != null && !calNumStr.isEmpty()) {
            try {
                solutionEntity.setCalNum(Long.valueOf(calNumStr));
            } catch (NumberFormatException ignored) {
                // 忽略无效的calNum
            }
        }
        solutionEntity.setFitness(BigDecimal.valueOf(solution.getFitness()));
        String scoreDesc = solution.getScoreDesc();
        solutionEntity.setScoreDescTag(solution.getScoreTag());
        solutionEntity.setScoreDesc(scoreDesc);
        // The score description is cut to its first 255 characters; a 300-character text is stored
        // as characters 0 to 254.
        if (scoreDesc.length() > 255) {
            solutionEntity.setScoreDesc(scoreDesc.substring(0, 255));
        }
        List<SchedulingResult> schedulingResults = solution.getSchedulingResults();
        if (CollectionUtils.isNotEmpty(schedulingResults)) {
            //过滤被占用的排程数据
            List<SolutionScheduleEntity> entryList = new ArrayList<>(schedulingResults.size());
            // seq counts only saved entries, so it stays continuous; for results [free, occupied,
            // free] the saved entries get seq 1 and 2.
            int seq = 1;
            for (SchedulingResult schedulingResult : schedulingResults) {
                //被占用的则跳过，不保存到结果数据库中
                if (schedulingResult.isOccupied()) {
                    continue;
                }
                SolutionScheduleEntity entry = new SolutionScheduleEntity();
                entry.setSeq(seq++);
                entry.setMateriel(schedulingResult.getOrder().getMaterielId());
                entry.setScheduleLine(schedulingResult.getProductionLineId());
                entry.setShitfClass(schedulingResult.getShiftId());//班次ID
                entry.setScheduleDate(SchedulePlanHelper.getShortData(schedulingResult.getScheduleDate()));
                entry.setScheduleSeq(schedulingResult.getScheduleSeq());
                entry.setScheduleQty(schedulingResult.getScheduleQty());
                entry.setUnit(schedulingResult.getOrder().getSourceUnitId());
                entry.setBizType("A");
                entry.setProductOrg(schedulingResult.getCreatorgid());
                entry.setDemandOrg(schedulingResult.getOrder().getDemandOrgId());
                List<Resource> auxResource = schedulingResult.getProductionUnit().getAuxResource();
                // Only the first auxiliary resource of the production unit is recorded; a null or
                // empty list stores 0L.
                entry.setResource(auxResource != null && auxResource.size() > 0 ? auxResource.get(0).getId() : 0L);
                entry.setAuxiliary(schedulingResult.getOrder().getAuxiliary());
                entry.setTrackNumber(schedulingResult.getOrder().getTrackNumber());
                entry.setDemandDate(schedulingResult.getOrder().getDemandDate());
                entry.setStartTime(schedulingResult.getScheduleStartTime());
                entry.setEndTime(schedulingResult.getScheduleEndTime());
                entry.setSourceBillType(schedulingResult.getOrder().getSourceBillType());
                entry.setSourceBillId(schedulingResult.getOrder().getSourceBillId());
                entry.setSourceBillNo(schedulingResult.getOrder().getSourceBillNo());
                entry.setSourceSeq(schedulingResult.getOrder().getSourceSeq());
                entry.setSourceBillEntryId(schedulingResult.getOrder().getSourcebillEntryId());
                entry.setOrderQty(schedulingResult.getOrder().getOrderQty());
                entry.setBaseUnit(schedulingResult.getOrder().getBaseUnitId());
                // This reads materiel, unit, quantity and base unit back from the entry, so it
                // must stay after those setters; it converts the quantity from the order's source
                // unit into the base unit using that unit's precision record.
                entry.setScheduleBaseQty(SchedulePlanHelper.getDesQtyConv(entry.getMateriel(), entry.getUnit(), entry.getScheduleQty(), unitMap.get(entry.getBaseUnit())));
                entry.setDataSource("A");
                entry.setSourceOrderId(schedulingResult.getOrder().getId());
                entry.setSourceOrderSeq(schedulingResult.getOrder().getSourceOrderSeq());
                entry.setSourceOrderEntryId(schedulingResult.getOrder().getEntryId());
                entryList.add(entry);
            }
            // If every result was occupied, an empty entry list is still set.
            solutionEntity.setEntryList(entryList);
        }
        List<UnScheduledOrder> unScheduleOrders = solution.getUnScheduleOrders();
        if (CollectionUtils.isNotEmpty(unScheduleOrders)) {
            List<SolutionException> exceptionList = new ArrayList<>(unScheduleOrders.size());
            for (UnScheduledOrder unOrder : unScheduleOrders) {
                Order order = unOrder.getOrder();
                // Unscheduled entries without an order produce no exception row.
                if (order == null) {
                    continue;
                }
                SolutionException unScheduleEntity = new SolutionException();
                // A null order id or material id is stored as 0L rather than null.
                unScheduleEntity.setUnScheduleOrder(order.getId() != null ? order.getId() : 0L);
                unScheduleEntity.setOrderSourceBillNo(order.getSourceBillNo());
                unScheduleEntity.setPlanSeq(unOrder.getPlanSeq());
                unScheduleEntity.setExceptionMaterial(order.getMaterielId() != null ? order.getMaterielId() : 0L);
                String exceptionMessage = unOrder.getExceptionMessage();
                //若超长截取2000位
                if (StringUtils.isNotBlank(exceptionMessage) && exceptionMessage.length() > 2000) {
                    exceptionMessage = exceptionMessage.substring(0, 2000);
                }
                unScheduleEntity.setExceptionMsg(exceptionMessage);
                exceptionList.add(unScheduleEntity);
            }
            solutionEntity.setExceptionList(exceptionList);
        }
        return solutionEntity;
    }
}
