/*
 * Scores changeover time, where higher is better. Results are grouped by line ID, and for each
 * production line in the problem, every switch of production unit between consecutive results adds
 * that line's changeover time, except a switch into an occupied result. The total over all lines
 * is divided by the horizon's shift seconds, rounded to six places, and subtracted from 1. The
 * score is passed to EvaluatorUtil under the key ChangeoverEvaluator and returned.
 */
package kd.mmc.pfcs.service.scheduling.objective;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.utils.EvaluatorUtil;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.ServiceProblem;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;
import kd.mmc.pfcs.service.scheduling.service.changeover.ChangeoverService;

public class ChangeoverEvaluator extends AbstractObjectiveEvaluator {
    public ChangeoverEvaluator(String name, String description, double weight) {
        super(name, description, weight, true);
    }

    @Override
    protected double doEvaluate(Solution solution, Problem<?> problem, AbstractAlgorithmParameters p) {
       // ==========================表征换型时间, 这里按线算，相同排产的产品相邻就不用转型==========
        ServiceProblem<?> serviceProblem = (ServiceProblem<?>)problem;
        List<SchedulingResult> schedulingResults = solution.getSchedulingResults();

        // 对所有排产结果进行 - 按实体生产线分组
        Map<Long, List<SchedulingResult>> lineOfResults = schedulingResults.stream()
                .collect(Collectors.groupingBy(SchedulingResult::getLineId));

        // 2.2 实体总的换型时间（秒）
        BigDecimal totalChgSecAllLines = BigDecimal.ZERO;

        // 遍历生产线
        for (Resource r : problem.getResources()) {
            if (!(r instanceof ProductionLine)) {
                continue;
            }
            ProductionLine line = (ProductionLine)r;
            Long lineKey = line.getId();

            // 2.2.1 当前生产线 - 对每条实体生产线，获取换型服务 --> 用于计算总的换型时间
            ChangeoverService changeover = serviceProblem.getChangeoverService(line.getId());

            // 2.2.2 当前生产线 - 当前生产线上当前的换型时间（秒）
            BigDecimal lineChgSec = BigDecimal.ZERO;

            // 2.2.3 当前生产线 - 上一条已排结果的生产单元，用于判断是否换型
            Long prevMatId = null;

            // 2.2.4 当前生产线 - 对每条生产线，遍历每条已排结果
            List<SchedulingResult> lineResult = lineOfResults.get(lineKey);
            if (lineResult != null) {
                // Results are compared in the solution's list order, which groupingBy keeps;
                // consecutive results on the same unit add nothing.
                for (SchedulingResult schedule : lineResult) {
                    // An occupied result adds no changeover of its own, as the decoder charges
                    // none into it, but the next result changes over from its unit.
                    if (schedule == null) {
                        continue;
                    }

                    // 当前处理的排产
                    long matId = schedule.getProductionUnitId();

                    // ①累计换型用时 ---> 注意：跨线不计算
                    if (prevMatId != null && !prevMatId.equals(matId)
                            && changeover != null && !schedule.isOccupied()) {
                        // The returned value is added as it comes, with no minute-to-second
                        // conversion. A null time counts as zero, and a line without a changeover
                        // service adds nothing.
                        BigDecimal chgSec = changeover.getChangeoverTime(prevMatId, matId);
                        chgSec = chgSec == null ? BigDecimal.ZERO : chgSec;
                        lineChgSec = lineChgSec.add(chgSec);
                    }

                    prevMatId = matId;
                }
            }

            // 累加计算整体的换型时间
            totalChgSecAllLines  = totalChgSecAllLines.add(lineChgSec);
        }

        // ======================== 3. 计算换型时间占比 ==========================
        // ① 整个时间视角 --> 所有生产线工作日历的总时间（秒）
        BigDecimal totalShiftSec = EvaluatorUtil.totalShiftSecondsWholeHorizon(problem);

        // f2 换型时间占比 = 总的换型时间 / 时间视角
        BigDecimal f2 = totalShiftSec.compareTo(BigDecimal.ZERO) > 0
                ? totalChgSecAllLines.divide(totalShiftSec, 6, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;

        // 取反，换型时间越少评估值越高
        f2 = BigDecimal.ONE.subtract(f2);

        // 记录：设置f2 ChangeoverEvaluator评估值
        EvaluatorUtil.setCommonEvaluate(solution, "ChangeoverEvaluator", f2.doubleValue());

        // Example: 1800 changeover units over 36000 shift seconds give 0.05, so the score is 0.95.
        // With no shift seconds the score is 1, and a total above the horizon makes it negative.
        return f2.doubleValue();
    }
}
