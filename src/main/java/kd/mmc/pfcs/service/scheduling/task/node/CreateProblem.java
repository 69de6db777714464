/*
 * Creates a new ServiceProblem typed to ProductionLine and returns it through the Problem type,
 * with no further setup at this point.
 */
package kd.mmc.pfcs.service.scheduling.task.node;

import java.util.List;

import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.ServiceProblem;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;

public class CreateProblem {

    private static Problem<ProductionLine> createProblem(List<Long> productionLineIds) {
        return new ServiceProblem<>();
    }

}
