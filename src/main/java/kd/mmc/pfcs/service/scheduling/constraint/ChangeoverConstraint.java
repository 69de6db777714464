/*
 * Defines a changeover constraint built with a map of ChangeoverService keyed by Long id. Its
 * check always returns a satisfied result with zero penalty and a localized message. It therefore
 * never makes a solution infeasible and adds nothing to the weighted total.
 */
package kd.mmc.pfcs.service.scheduling.constraint;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.pfcs.service.scheduling.model.SchedulingResult;
import kd.mmc.pfcs.service.scheduling.model.Solution;
import kd.mmc.pfcs.service.scheduling.service.changeover.ChangeoverService;

/**
 * 换产约束
 */
public class ChangeoverConstraint extends AbstractConstraint {
    private final Map<Long, ChangeoverService> changeoverServiceMap;

    public ChangeoverConstraint(String name, int priority, double weight, Map<Long, ChangeoverService> changeoverServiceMap) {
        // Passing false makes this a soft constraint, so isFeasible never considers its result.
        super(name, priority, weight, false);
        this.changeoverServiceMap = changeoverServiceMap;
    }

    @Override
    public ConstraintCheckResult check(Solution solution) {
        // 暂不检查换产，始终满足
        Long changeTime = 0L;
        for (SchedulingResult schedulingResult : solution.getSchedulingResults()) {
        }

        // 返回结果
        return new ConstraintCheckResult(this, true, 0,
                ResManager.loadKDString("暂无换产约束", "ChangeoverConstraint_0", "mmc-pfcs-service"));
    }
}
