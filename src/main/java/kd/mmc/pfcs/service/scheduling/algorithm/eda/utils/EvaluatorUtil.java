/*
 * Shared helpers for evaluators. setCommonEvaluate writes a score into F1, F2 or F3 of a solution
 * according to the evaluator name, and totalShiftSecondsWholeHorizon sums the shift durations of
 * every production line in a problem.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.utils;

import java.math.BigDecimal;

import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.Shift;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;

/**
 * 各个评价器的公共通用方法
 */
public class EvaluatorUtil {

    // ----- 按评价器名称设置对应目标值 -----
    public static void setCommonEvaluate(Solution solution, String evaluatorName, double score) {
        // Unrecognised evaluator names leave the solution unchanged.
        switch (evaluatorName){
            case "DeliveryEvaluator"->{solution.setF1(score);}
            case "ChangeoverEvaluator"->{solution.setF2(score);}
            case "MachineEvaluator"->{solution.setF3(score);}
            default->{}
        }
    }

    /** 统计全周期的总班次时长（秒） */
    public static BigDecimal totalShiftSecondsWholeHorizon(Problem<?> p) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object o : p.getResources()) {
            Resource r = (Resource) o;
            // Resources that are not production lines contribute nothing.
            if (r instanceof ProductionLine) {
                for (Shift s : ((ProductionLine) r).getShifts()) {
                    // A shift ending before its start counts as zero. Dividing by 1000.0 keeps
                    // fractional seconds, so 1500 ms adds 1.5.
                    long durMs = Math.max(0, shiftEndMs(s) - shiftStartMs(s));
                    sum = sum.add(BigDecimal.valueOf(durMs / 1000.0));
                }
            }
        }
        return sum;
    }

    public static long shiftStartMs(Shift s) { return s.getBeginTime(); }
    public static long shiftEndMs(Shift s) { return s.getEndTime(); }
}
