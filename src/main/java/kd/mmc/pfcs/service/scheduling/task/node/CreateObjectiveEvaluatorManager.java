/*
 * Assembles the objective evaluators used to score a schedule: delivery, changeover and capacity.
 * Each one gets a localized display name loaded by resource key.
 */
package kd.mmc.pfcs.service.scheduling.task.node;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.pfcs.service.scheduling.objective.CapacityEvaluator;
import kd.mmc.pfcs.service.scheduling.objective.ChangeoverEvaluator;
import kd.mmc.pfcs.service.scheduling.objective.DeliveryEvaluator;
import kd.mmc.pfcs.service.scheduling.objective.ObjectiveEvaluatorManager;

public class CreateObjectiveEvaluatorManager {

    public ObjectiveEvaluatorManager create() {
        ObjectiveEvaluatorManager manager = new ObjectiveEvaluatorManager();
        // The three numeric arguments are 0.5, 0.3 and 0.2, which sum to 1.0. The capacity
        // evaluator is registered under the id MachineEvaluator.
        manager.registerEvaluator(new DeliveryEvaluator("DeliveryEvaluator", ResManager.loadKDString("需求完成率", "CreateObjectiveEvaluatorManager_0", "mmc-pfcs-service"), 0.5));
        manager.registerEvaluator( new ChangeoverEvaluator("ChangeoverEvaluator", ResManager.loadKDString("换产损耗减少率", "CreateObjectiveEvaluatorManager_1", "mmc-pfcs-service"), 0.3));
        manager.registerEvaluator( new CapacityEvaluator("MachineEvaluator", ResManager.loadKDString("资源留存率", "CreateObjectiveEvaluatorManager_2", "mmc-pfcs-service"), 0.2));
        return manager;
    }
}
