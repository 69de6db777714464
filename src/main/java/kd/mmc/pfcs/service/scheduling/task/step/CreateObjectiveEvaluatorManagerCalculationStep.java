/*
 * Builds the objective evaluator manager through CreateObjectiveEvaluatorManager and stores it in
 * the context params under "objectiveEvaluatorManager", where the problem-building step reads it.
 */
package kd.mmc.pfcs.service.scheduling.task.step;

import kd.mmc.pfcs.service.scheduling.objective.ObjectiveEvaluatorManager;
import kd.mmc.pfcs.service.scheduling.task.node.CreateObjectiveEvaluatorManager;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.step.AbstractCalculationStep;

/**
 * 构建选优指标管理器
 */
public class CreateObjectiveEvaluatorManagerCalculationStep extends AbstractCalculationStep {

    public CreateObjectiveEvaluatorManagerCalculationStep(long id, String name, int order) {
        super(id, name, order);
    }

    @Override
    protected void doExecute(CalculationContext calculationContext) {
        ObjectiveEvaluatorManager objectiveEvaluatorManager = new CreateObjectiveEvaluatorManager().create();
        calculationContext.getParams().put("objectiveEvaluatorManager", objectiveEvaluatorManager);
    }
}
