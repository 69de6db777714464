/*
 * Scores on-time delivery as 1 minus the share of distinct orders that are late, where higher is
 * better. Orders are counted by ID in sets, so an order with several results counts once and is
 * late if any of its results ends after its demand date. An order with unscheduled quantity is
 * added to both sets.
 */
package kd.mmc.pfcs.service.scheduling.objective;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;

public class DeliveryAchievementEvaluator extends AbstractObjectiveEvaluator {

    public DeliveryAchievementEvaluator(String name, String description, double weight) {
        super(name, description, weight, true);
    }

    @Override
    protected double doEvaluate(Solution solution, Problem<?> problem, AbstractAlgorithmParameters p) {

        List<SchedulingResult> planList = solution.getSchedulingResults();

        // 延迟交付订单列表
        Set<Long> delayOrderList = new HashSet<Long>(10);

        // 全部订单列表
        Set<Long> allOrderList = new HashSet<Long>(10);


        for (SchedulingResult planDyn : planList) {
            Order order = planDyn.getOrder();

            Date demanddate = order.getDemandDate();

            Date scheduleEndTime = planDyn.getScheduleEndTime();

            // 总订单数 +1            ,所有已排完订单(包括延误的)纳入统计
            allOrderList.add(order.getId());

            // 迟延订单数 +1：如果没交货期就不算在延期的统计中
            if (demanddate != null && scheduleEndTime != null && (scheduleEndTime.compareTo(demanddate) > 0)) {
                delayOrderList.add(order.getId());
            }
        }

        // 存在未排数量的订单也算作迟延订单
        for (UnScheduledOrder unScheduleOrder : solution.getUnScheduleOrders()) {
            // A zero or null unscheduled quantity leaves the order uncounted here, though it may
            // already be counted from its results.
            if (unScheduleOrder.getUnscheduledQty() != null && unScheduleOrder.getUnscheduledQty().compareTo(BigDecimal.ZERO) != 0) {
                allOrderList.add(unScheduleOrder.getOrder().getId());
                delayOrderList.add(unScheduleOrder.getOrder().getId());
            }
        }

        /**
         * 交货率：1 - 迟延订单数目 / 全部订单数目
         */
        BigDecimal score = BigDecimal.ONE.subtract(
                new BigDecimal(delayOrderList.size()).divide(new BigDecimal(allOrderList.size()), 6, RoundingMode.HALF_UP)
        );

        // The divisor is never zero, because the base evaluate only calls this method with at
        // least one result, and each result adds an order ID. Example: 4 orders with 1 late give 1
        // - 0.25 = 0.75.
        return score.doubleValue();
    }

}
