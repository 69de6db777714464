/*
 * Scheduling calculation step that reads problem and SchedulingParamConfig from the context
 * parameters and writes solutionList back for later steps. With the only-initial-solution option,
 * it builds one solution by population initialization and scores it here. Otherwise it passes the
 * problem and the full parameter map to the scheduler's IHEDA algorithm. Earlier steps must have
 * stored both problem and SchedulingParamConfig, since neither is checked here.
 */
package kd.mmc.pfcs.service.scheduling.task.step;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;
import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.application.Scheduler;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.objective.ObjectiveEvaluator;
import kd.mmc.pfcs.service.scheduling.objective.ObjectiveEvaluatorManager;
import kd.mmc.pfcs.service.scheduling.service.impl.PopulationInitializationServiceImpl;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.step.AbstractCalculationStep;

/**
 * 排产演算
 */
public class ScheduleCalculationStep extends AbstractCalculationStep {
    public ScheduleCalculationStep(long id, String name, int order) {
        super(id, name, order);
    }

    @Override
    protected void doExecute(CalculationContext calculationContext) {
        Problem<?> problem = (Problem) calculationContext.getParams().get("problem");
        calculationContext.getParams().put("problem",problem);
        Scheduler scheduler = new Scheduler();
        SchedulingParamConfig schedulingParamConfig =
                (SchedulingParamConfig) calculationContext.getParams().get("SchedulingParamConfig");
        List<Solution> solutionList;
        if (schedulingParamConfig.isOnlyInitialSolution()) {
            CustomAlgorithmParamters customAlgorithmParamters = new CustomAlgorithmParamters();
            // Every context parameter is copied into the parameter object, so initialization and
            // evaluation see the same keys that the algorithm path receives as a map.
            for (Map.Entry<String, Object> entry : calculationContext.getParams().entrySet()) {
                customAlgorithmParamters.setParameter(entry.getKey(), entry.getValue());
            }
            Solution solution = new PopulationInitializationServiceImpl()
                    .initializePopulation(problem, customAlgorithmParamters);
            // Scoring sets the objective score map and fitness on the single solution before it is
            // published.
            evaluateSolution(problem, solution, customAlgorithmParamters);
            // The list always holds exactly one solution on this path.
            solutionList = new ArrayList<>(2);
            solutionList.add(solution);
        } else {
            solutionList = scheduler.scheduleIHEDAAlgorithm(problem, calculationContext.getParams());
        }
        calculationContext.getParams().put("solutionList", solutionList);
    }

    /**
     * 评估方案
     *
     * @param problem                   问题实例
     * @param solution                  原始解决方案
     * @param customAlgorithmParamters  自定义算法参数
     */
    private void evaluateSolution(Problem<?> problem, Solution solution, CustomAlgorithmParamters customAlgorithmParamters) {
        ObjectiveEvaluatorManager objectiveEvaluatorManager = problem.getObjectiveEvaluatorManager();
        // 使用带上下文的评估方法
        Map<ObjectiveEvaluator, Double> scoreMap = objectiveEvaluatorManager
                .evaluateAll(solution, problem, customAlgorithmParamters);
        // 设置评估结果到解决方案中
        solution.setObjectiveScoreMap(scoreMap);
        // 计算适应度并设置到解决方案中
        solution.setFitness(objectiveEvaluatorManager.calculateTotalScore(scoreMap));
    }
    /**
     * Empty subclass that gives a concrete AbstractAlgorithmParameters to fill with the context
     * parameters.
     */
    private static class CustomAlgorithmParamters extends AbstractAlgorithmParameters {
    }
}
