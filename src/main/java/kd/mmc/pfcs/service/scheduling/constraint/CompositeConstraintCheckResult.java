/*
 * Reduces the per-constraint results of one evaluation to two verdicts. Feasibility is judged from
 * hard constraints only, while the penalty sum covers every constraint, hard and soft.
 */
package kd.mmc.pfcs.service.scheduling.constraint;

import java.util.List;

/**
 * 组合约束检查结果
 */
public class CompositeConstraintCheckResult {
    private final List<ConstraintCheckResult> constraintCheckResults;

    public CompositeConstraintCheckResult(List<ConstraintCheckResult> constraintCheckResults) {
        this.constraintCheckResults = constraintCheckResults;
    }

    /**
     * 判断方案是否满足所有的强约束
     *
     * @return boolean
     */
    public boolean isFeasible() {
        // allMatch on an empty stream is true, so results with no hard constraints, or no results
        // at all, count as feasible.
        return constraintCheckResults.stream()
                .filter(constraintCheckResult -> constraintCheckResult.getConstraint().isHardConstraint())
                .allMatch(ConstraintCheckResult::isSatisfied);
    }

    /**
     * 计算方案的总惩罚
     *
     * @return double
     */
    public double calculateTotalPenalty() {
        // Each raw penalty is multiplied by its constraint's weight. For example, a failed mold
        // check with penalty 1000 and weight 0.5 adds 500, and an empty list sums to 0.
        return constraintCheckResults.stream()
                .mapToDouble(constraintCheckResult -> constraintCheckResult.getPenalty() * constraintCheckResult.getConstraint().getWeight()).sum();
    }
}
