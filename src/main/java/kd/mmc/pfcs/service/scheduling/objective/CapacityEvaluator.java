/*
 * Scores machine utilisation, where higher is better. Results are grouped by line ID. For each
 * production line in the problem, the non-occupied results add their start-to-end duration, and
 * each change of production unit between consecutive results adds the line's changeover time. Busy
 * seconds over all lines are divided by the horizon's total shift seconds, rounded to eight
 * places, passed to EvaluatorUtil under the key MachineEvaluator, and returned.
 */
package kd.mmc.pfcs.service.scheduling.objective;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

public class CapacityEvaluator extends AbstractObjectiveEvaluator {
    public CapacityEvaluator(String name, String description, double weight) {
        super(name, description, weight, true);
    }

    /**
     * 反应生产系统的产出能力，即设备利用率越高越好
     * @return 目标评估结果
     */
    @Override
    protected double doEvaluate(Solution solution, Problem<?> problem, AbstractAlgorithmParameters p) {
        // ======================== 1. 按实体生产线: 对所有排产结果进行分组 ==========================
        List<SchedulingResult> schedulingResults = solution.getSchedulingResults();
        // The cast requires every problem given to this evaluator to be a ServiceProblem; any
        // other type throws ClassCastException.
        ServiceProblem<?> serviceProblem = (ServiceProblem<?>)problem;

        // 对所有排产结果进行 - 按实体生产线分组
        Map<Long, List<SchedulingResult>> lineOfResults = schedulingResults.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(SchedulingResult::getLineId));

        // ======================== 2. 遍历生产线: 获取每条生产线的利用率 ==========================
        // 2.1 实体总的生产时间（秒）
        BigDecimal totalProcSecAllLines = BigDecimal.ZERO;

        // 2.2 实体总的换型时间（秒）
        BigDecimal totalChgSecAllLines = BigDecimal.ZERO;

        // Results grouped under IDs that match no ProductionLine resource are ignored.
        for (Resource r : problem.getResources()) {
            if (!(r instanceof ProductionLine)) {
                continue;
            }
            ProductionLine line = (ProductionLine)r;
            Long lineKey = line.getId();

            // 2.2.1 当前生产线 - 对每条实体生产线，获取换型服务 --> 用于计算总的换型时间
            ChangeoverService changeover = serviceProblem.getChangeoverService(line.getId());

            // 2.2.2 当前生产线 - 实体生产线上当前的生产时间（秒）和换型时间（秒）
            BigDecimal lineProcSec = BigDecimal.ZERO;
            BigDecimal lineChgSec = BigDecimal.ZERO;

            // 2.2.3 当前生产线 - 上一条已排结果的生产单元，用于判断是否换型
            Long prevMatId = null;

            // 2.2.4 当前生产线 - 对每条生产线，遍历每条已排结果（跳过占用）
            List<SchedulingResult> lineResult = lineOfResults.get(lineKey);
            if (lineResult != null) {
                // Results are walked in the solution's list order, which groupingBy keeps. Nothing
                // here sorts by time, so that order decides which pairs count as changeovers.
                for (SchedulingResult schedule : lineResult) {
                    // Occupied results add no time and leave prevMatId unchanged, so units A,
                    // occupied, B still count one A-to-B changeover.
                    if (schedule == null || schedule.isOccupied()) {
                        continue;
                    }

                    // 当前处理的排产
                    Long matId = schedule.getProductionUnitId();

                    // ①累计换型用时 ---> 注意：跨线不计算
                    if (prevMatId != null && !prevMatId.equals(matId)
                            && changeover != null) {
                        // The service keeps seconds. A null time counts as zero, and a line with
                        // no changeover service adds none.
                        BigDecimal chgSec = changeover.getChangeoverTime(prevMatId, matId);  // 秒
                        chgSec = chgSec == null ? BigDecimal.ZERO : chgSec;
                        lineChgSec = lineChgSec.add(chgSec);
                    }

                    // ②累加业务生产用时：毫秒 ---> 秒
                    long takeMSec = schedule.getScheduleEndTime().getTime() - schedule.getScheduleStartTime().getTime();
                    // Dividing by 1000.0 keeps fractions, so 1500 ms adds 1.5 seconds rather than
                    // 1.
                    BigDecimal takeTime = BigDecimal.valueOf(takeMSec / 1000.0);
                    lineProcSec = lineProcSec.add(takeTime);

                    prevMatId = matId;
                }
            }


            // 2.2.5 累加计算整体的生产时间 + 换型时间
            totalProcSecAllLines = totalProcSecAllLines.add(lineProcSec);
            totalChgSecAllLines  = totalChgSecAllLines.add(lineChgSec);
        }

        // ======================== 3. 计算利用率 ==========================
        // ① 整个时间视角 --> 所有生产线工作日历的总时间（秒）
        BigDecimal totalShiftSec = EvaluatorUtil.totalShiftSecondsWholeHorizon(problem);

        // ② 总的机器占用时间 = 单次业务生产占用时间A + 换型时间B
        BigDecimal usedSec = totalProcSecAllLines.add(totalChgSecAllLines);

        // f3 机器利用率 = 总的机器占用时间 / 时间视角
        BigDecimal f3Util = totalShiftSec.compareTo(BigDecimal.ZERO) > 0
                ? usedSec.divide(totalShiftSec, 8, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;

        // 记录：设置f3 MachineUtil评估值
        EvaluatorUtil.setCommonEvaluate(solution, "MachineEvaluator", f3Util.doubleValue());

        // Example: 3600 and 7200 seconds of production plus one 600-second changeover give 11400
        // seconds; over 28800 shift seconds that is 0.39583333. With no shift seconds the result
        // is 0, and a busy total above the horizon yields a value over 1.
        return f3Util.doubleValue();
    }

}
