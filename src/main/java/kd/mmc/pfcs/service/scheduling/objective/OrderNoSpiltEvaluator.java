/*
 * Scores how rarely orders are split. Results are sorted by production line and start time, then
 * walked to find orders that reappear after another order or on another line. Unscheduled orders
 * that still hold quantity are then checked against the orders already seen. The score is one
 * minus the share of distinct orders counted as split.
 */
package kd.mmc.pfcs.service.scheduling.objective;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;

public class OrderNoSpiltEvaluator extends AbstractObjectiveEvaluator{
    public OrderNoSpiltEvaluator(String name, String description, double weight) {
        super(name, description, weight, true);
    }

    @Override
    protected double doEvaluate(Solution solution, Problem<?> problem, AbstractAlgorithmParameters parameters) {
        List<SchedulingResult> planList = new ArrayList<>(solution.getSchedulingResults());
        planList.sort(Comparator.comparingLong(SchedulingResult::getProductionLineId).thenComparing(SchedulingResult::getScheduleStartTime));
        //1. 按产线和起始时间排序后，统计订单和订单的拆单
        Set<Long> allOrderSet = new HashSet<>(16);
        Set<Long> splitOrderSet = new HashSet<>(16);

        //索引和ID初始化为0
        long prevLine  = 0;
        long prevOrderId = 0;

        for (SchedulingResult plan : planList) {
            Long orderId = plan.getOrder().getId();
            Long lineId = plan.getLineId();
            //不为第一个任务，且产线变更
            if (prevLine != 0 && prevLine != lineId) {
                boolean added = allOrderSet.add(orderId);
                if(!added){
                    splitOrderSet.add(orderId);
                }
                // Updating prevOrderId here keeps the order-change check below from adding the
                // same order twice for one line switch.
                prevOrderId = orderId;
            }
            //不为第一个任务，且订单变更
            if(prevOrderId != 0 && prevOrderId != orderId){
                boolean added = allOrderSet.add(orderId);
                if(!added){
                    splitOrderSet.add(orderId);
                }
            }
            //第一个任务，记录其订单
            if(prevOrderId == 0){
                allOrderSet.add(orderId);
            }
            prevOrderId = orderId;
            prevLine = lineId;
        }

        //2. 基于第一步的拆单结果，统计未排产订单详情
        List<UnScheduledOrder> unScheduleOrders = solution.getUnScheduleOrders();
        for (UnScheduledOrder unScheduledOrder : unScheduleOrders) {
            if(unScheduledOrder.getUnscheduledQty() != null && unScheduledOrder.getUnscheduledQty().compareTo(BigDecimal.ZERO) > 0){
                // An order that was partly scheduled and still has unscheduled quantity is counted
                // as split here.
                boolean added = allOrderSet.add(unScheduledOrder.getOrder().getId());
                if(!added){
                    splitOrderSet.add(unScheduledOrder.getOrder().getId());
                }
            }
        }
        // 3. 计算拆单率，对拆单率取反即为不拆单率，基于此作为本部分的目标
        BigDecimal score = BigDecimal.ONE.subtract(new BigDecimal(splitOrderSet.size()).divide(new BigDecimal(allOrderSet.size()), 6, RoundingMode.HALF_UP));
        return score.doubleValue();
    }
}
