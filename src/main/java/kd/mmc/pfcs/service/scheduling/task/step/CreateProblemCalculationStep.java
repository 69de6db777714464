/*
 * Assembles the scheduling problem from what earlier steps left in the context params: resources
 * and occupied capacity, orders, the three per-line service maps, the constraint manager and the
 * objective evaluator manager. Each value is read by its key and set on a new ServiceProblem,
 * which is then stored under "problem". Nothing is checked here, so a missing key leaves the
 * matching property null, and a value of the wrong class fails at its cast.
 */
package kd.mmc.pfcs.service.scheduling.task.step;

import java.util.List;
import java.util.Map;

import kd.bos.id.ID;
import kd.mmc.pfcs.service.scheduling.constraint.ConstraintManager;
import kd.mmc.pfcs.service.scheduling.model.ServiceProblem;
import kd.mmc.pfcs.service.scheduling.model.capacity.OccupiedCapacity;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.objective.ObjectiveEvaluatorManager;
import kd.mmc.pfcs.service.scheduling.service.changeover.ChangeoverService;
import kd.mmc.pfcs.service.scheduling.service.changeover.ResourceSwitchService;
import kd.mmc.pfcs.service.scheduling.service.mutualexclusion.MutualExclusionService;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.step.AbstractCalculationStep;

/**
 * 构建生产排程问题对象
 */
public class CreateProblemCalculationStep extends AbstractCalculationStep {

    public CreateProblemCalculationStep(long id, String name, int order) {
        super(id, name, order);
    }

    @Override
    protected void doExecute(CalculationContext calculationContext) {
        // Resources and occupiedCapacityMap come from CreateResourcesCalculationStep, the service
        // maps and constraint manager from CreateConstraintManagerCalculationStep, and the
        // evaluator manager from CreateObjectiveEvaluatorManagerCalculationStep, so those steps
        // must run first.
        List<ProductionLine> resources = (List<ProductionLine>)calculationContext.getParams().get("resources");
        List<Order> orders = (List<Order>)calculationContext.getParams().get("orders");
        Map<Long, ChangeoverService> changeoverServiceMap = (Map<Long, ChangeoverService>)calculationContext.getParams().get("changeoverServiceMap");
        Map<Long, ResourceSwitchService> resourceSwitchServiceMap = (Map<Long, ResourceSwitchService>)calculationContext.getParams().get("resourceSwitchServiceMap");
        Map<Long, MutualExclusionService> mutualExclusionServiceMap = (Map<Long, MutualExclusionService>)calculationContext.getParams().get("mutualExclusionServiceMap");
        Map<Long, List<OccupiedCapacity>> occupiedCapacityMap = (Map<Long, List<OccupiedCapacity>>)calculationContext.getParams().get("occupiedCapacityMap");
        ConstraintManager constraintManager = (ConstraintManager)calculationContext.getParams().get("constraintManager");
        ObjectiveEvaluatorManager objectiveEvaluatorManager = (ObjectiveEvaluatorManager)calculationContext.getParams().get("objectiveEvaluatorManager");
        ServiceProblem problem = new ServiceProblem();
        // A new string id is generated on every run of the step.
        problem.setId(ID.genStringId());
        problem.setOrders(orders);
        problem.setResources(resources);
        problem.setOccupiedCapacityMap(occupiedCapacityMap);
        // These maps are keyed by production line base data id; a line whose rule was not loaded
        // has no entry.
        problem.setChangeoverService(changeoverServiceMap);
        problem.setResourceSwitchService(resourceSwitchServiceMap);
        problem.setMutualExclusionService(mutualExclusionServiceMap);
        problem.setConstraintManager(constraintManager);
        problem.setObjectiveEvaluatorManager(objectiveEvaluatorManager);
        calculationContext.getParams().put("problem", problem);
    }
}
