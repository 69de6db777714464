/*
 * Scores how long finished output waits before its demand date. For each scheduling result that
 * ends before its order's demand date, the lead in days is summed. The sum is divided by the
 * number of distinct orders that have such a lead. That average maps to 1 below 5 days, to 0 above
 * 30 days, and to a straight line between them.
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

/*
 * 库存目标的计算
 */
public class InventoryOverStockEvaluator extends AbstractObjectiveEvaluator {

    /**
     * Averages above this many days score zero; together with allowedDays it sets the span of the
     * linear descent.
     */
    private final BigDecimal maxDays = BigDecimal.valueOf(30);
    private final BigDecimal allowedDays = BigDecimal.valueOf(5);

    public InventoryOverStockEvaluator(String name, String description, double weight) {
        super(name, description, weight, true);
    }

    @Override
    protected double doEvaluate(Solution solution, Problem<?> problem, AbstractAlgorithmParameters parameters) {
        List<SchedulingResult> planList = solution.getSchedulingResults();
        BigDecimal totalDays = BigDecimal.valueOf(0);
        Set<Long> orderIds = new HashSet<>(10);
        /*
         * 对结果的遍历，每条结果计算需求日期与结束时间之差（天为单位），累加后除以订单数，然后和阈值比较，得出分数
         */
        for (SchedulingResult plan : planList) {
            // 需求日期 - 排产结束时间
            Date demanddate = plan.getOrder().getDemandDate();
            Date endtime = plan.getScheduleEndTime();
            //时间有可能为空
            if(demanddate != null && endtime != null){
                // Results that end on or after the demand date, or lack either date, add nothing,
                // and their orders are not counted.
                long timeOffset = demanddate.getTime() - endtime.getTime();
                if(timeOffset > 0){
                    // 转&累加
                    // 计算公式天数 = 毫秒数 / 1000 （秒） / 60 （分钟） / 60 （小时） / 24 （天）
                    BigDecimal days = BigDecimal.valueOf(timeOffset).divide(BigDecimal.valueOf(1000L * 60 * 60 * 24), 6, RoundingMode.HALF_UP);
                    // Days are summed per result but the divisor counts distinct orders, so an
                    // order with several early results adds each of their leads.
                    orderIds.add(plan.getOrder().getId());
                    totalDays = totalDays.add(days);
                }
            }
        }
        BigDecimal score = BigDecimal.ONE;
        // With no early result the score stays 1.
        if(orderIds.size() > 0 && totalDays.compareTo(BigDecimal.ZERO) > 0){
            BigDecimal avgDays = totalDays.divide(BigDecimal.valueOf(orderIds.size()), 6, RoundingMode.HALF_UP);
            //1. 高于最大库存
            if(avgDays.compareTo(maxDays) > 0){
                score = BigDecimal.ZERO;
            }
            //2. 左边界
            else if(avgDays.compareTo(allowedDays) < 0){
                score = BigDecimal.ONE;
            }
            //3. 渐进下降期
            else {
                // Example: an average of 17.5 days gives 1 − 12.5 / 25 = 0.5.
                score = BigDecimal.ONE.subtract(avgDays.subtract(allowedDays).divide(maxDays.subtract(allowedDays), 6, RoundingMode.HALF_UP));
            }
        }


        return score.doubleValue();
    }
}
