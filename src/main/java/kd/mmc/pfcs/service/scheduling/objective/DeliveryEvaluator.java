/*
 * Scores a solution's delivery as the share of total order demand covered by its non-occupied
 * scheduling results, capped at 1, and returns that share. Demand per order entry id comes from
 * the problem's unscheduled quantities. Production per id is the sum of schedule quantities from
 * the results. A second value, the share discounted by 30% of the delay ratio from the solution's
 * unscheduled orders, is stored on the solution through EvaluatorUtil under "DeliveryEvaluator"
 * instead of being returned.
 */
package kd.mmc.pfcs.service.scheduling.objective;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.utils.EvaluatorUtil;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;

public class DeliveryEvaluator extends AbstractObjectiveEvaluator {

    public DeliveryEvaluator(String name, String description, double weight) {
        super(name, description, weight, true);
    }

    @Override
    protected double doEvaluate(Solution solution, Problem<?> problem, AbstractAlgorithmParameters parameters) {
        List<SchedulingResult> schedulingResults = solution.getSchedulingResults();

        Map<Long, List<SchedulingResult>> resultsByOrder = new LinkedHashMap<>();
        for (SchedulingResult sr : schedulingResults) {
            if (sr != null && sr.getOrder() != null && !sr.isOccupied()) {
                Long oid = sr.getOrder().getEntryId();
                resultsByOrder.computeIfAbsent(oid, k -> new ArrayList<>()).add(sr);
            }
        }

        // 计算满足需求
        Map<Long, BigDecimal> totalDemandByOrder = problem.getOrders().stream()
                .collect(Collectors.toMap(Order::getEntryId, Order::getUnscheduledQty, BigDecimal::add, LinkedHashMap::new));

        // Occupied results are skipped here too, so occupied slots never count as delivered
        // quantity. Several results of one order entry are summed by the merge function.
        Map<Long, BigDecimal> producedByOrder = schedulingResults.stream()
                .filter(s -> s != null && !s.isOccupied())
                .collect(Collectors.toMap(s -> s.getOrder().getEntryId(), SchedulingResult::getScheduleQty, BigDecimal::add, LinkedHashMap::new));

        BigDecimal f1 = BigDecimal.ZERO;
        BigDecimal allProduct = BigDecimal.ZERO;
        BigDecimal allDemand = BigDecimal.ZERO;
        for (Map.Entry<Long, BigDecimal> entry : totalDemandByOrder.entrySet()) {
            Long orderId = entry.getKey();
            BigDecimal demand = entry.getValue();
            // An order with no matching result counts as zero produced, but its demand still
            // enters the total.
            BigDecimal produced = producedByOrder.get(orderId) == null ? BigDecimal.ZERO : producedByOrder.get(orderId);
            allProduct = allProduct.add(produced);
            allDemand = allDemand.add(demand);
        }
        // Totals are compared rather than per-order ratios, so overproduction on one order can
        // offset shortfall on another. A zero total demand makes divide throw ArithmeticException.
        // Example: demand 100 and produced 80 give 0.8.
        f1 = f1.add(allProduct.divide(allDemand, 8, RoundingMode.HALF_UP));
        f1 = f1.min(BigDecimal.ONE);

        // 未排产交货惩罚率：基于未排产列表计算总延期量占比（0 ~ 1）
        BigDecimal totalDemand = totalDemandByOrder.values().stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal totalDelay = solution.getUnScheduleOrders().stream()
                .map( UnScheduledOrder::getDelayQty)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Example: with total demand 100 and delay 20, eps is 0.2, so the stored value is 0.8 × (1
        // − 0.06) = 0.752.
        double eps = totalDelay.divide(totalDemand, 6, RoundingMode.HALF_UP).doubleValue();
        EvaluatorUtil.setCommonEvaluate(solution,"DeliveryEvaluator",f1.doubleValue() * (1 - 0.3 * eps));

        return f1.doubleValue();
    }
}
