/*
 * Builds the production lines from the scheduling parameter config and production capacity rule
 * found in the context params. It then derives, for those lines, the capacity already occupied, as
 * lists of OccupiedCapacity keyed by Long id. Both results go back into the params as "resources"
 * and "occupiedCapacityMap".
 */
package kd.mmc.pfcs.service.scheduling.task.step;

import java.util.List;
import java.util.Map;

import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;
import kd.mmc.pfcs.service.scheduling.model.capacity.OccupiedCapacity;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.task.node.CreateResources;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.step.AbstractCalculationStep;

/**
 * 构建产线&占用表
 */
public class CreateResourcesCalculationStep extends AbstractCalculationStep {

    public CreateResourcesCalculationStep(long id, String name, int order) {
        super(id, name, order);
    }

    @Override
    protected void doExecute(CalculationContext calculationContext) {
        // The keys match the class simple names exactly, capital letters included.
        SchedulingParamConfig schedulingConfig = (SchedulingParamConfig)calculationContext.getParams().get("SchedulingParamConfig");
        ProductionCapacityRule rule = (ProductionCapacityRule)calculationContext.getParams().get("ProductionCapacityRule");
        CreateResources createResources = new CreateResources();
        List<ProductionLine> resources = createResources.getResources(schedulingConfig, rule);
        // This must follow getResources, because it takes the created lines as input.
        Map<Long, List<OccupiedCapacity>> occupiedCapacityMap = createResources.getOccupiedCapacityMap(schedulingConfig, resources);
        calculationContext.getParams().put("resources", resources);
        calculationContext.getParams().put("occupiedCapacityMap", occupiedCapacityMap);
    }
}
