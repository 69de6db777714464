/*
 * Contract every scheduling constraint implements: identifying attributes plus a check that maps a
 * Solution to a ConstraintCheckResult.
 */
package kd.mmc.pfcs.service.scheduling.constraint;

import kd.mmc.pfcs.service.scheduling.model.Solution;

/**
 * 约束接口
 */
public interface Constraint {

    String getName();

    int getPriority();

    double getWeight();

    boolean isHardConstraint();

    /**
     * 检查约束是否可行
     *
     * @param solution 解决方案
     * @return 约束检查结果
     */
    ConstraintCheckResult check(Solution solution);
}
