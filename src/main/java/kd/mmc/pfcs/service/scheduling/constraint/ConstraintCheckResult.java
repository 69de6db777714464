/*
 * Immutable outcome of checking one constraint: whether it held, a raw penalty and a message. It
 * keeps the constraint reference so that its hard flag and weight can be read later during
 * aggregation.
 */
package kd.mmc.pfcs.service.scheduling.constraint;

/**
 * 单个约束检查结果
 */
public class ConstraintCheckResult {
    private final Constraint constraint;
    private final boolean satisfied;
    private final double penalty;
    private final String violationMessage;

    public ConstraintCheckResult(Constraint constraint, boolean satisfied, double penalty, String violationMessage) {
        this.constraint = constraint;
        this.satisfied = satisfied;
        this.penalty = penalty;
        this.violationMessage = violationMessage;
    }

    /**
     * A success carries zero penalty and a null message, so readers of getViolationMessage must
     * handle null.
     */
    public static ConstraintCheckResult success(Constraint constraint) {
        return new ConstraintCheckResult(constraint, true, 0.0, null);
    }

    /**
     * The penalty is stored unweighted; weighting happens only in calculateTotalPenalty.
     */
    public static ConstraintCheckResult failure(Constraint constraint, double penalty, String violationMessage) {
        return new ConstraintCheckResult(constraint, false, penalty, violationMessage);
    }

    public Constraint getConstraint() {
        return constraint;
    }

    public boolean isSatisfied() {
        return satisfied;
    }

    public double getPenalty() {
        return penalty;
    }

    public String getViolationMessage() {
        return violationMessage;
    }
}
