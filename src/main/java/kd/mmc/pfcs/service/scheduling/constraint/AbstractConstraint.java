/*
 * Holds the four immutable attributes every constraint shares, leaving only check to subclasses.
 * Priority sets the order in ConstraintManager, weight scales penalties in
 * CompositeConstraintCheckResult, and the hard flag alone decides feasibility.
 */
package kd.mmc.pfcs.service.scheduling.constraint;

/**
 * 抽象约束
 */
public abstract class AbstractConstraint implements Constraint {
    private final String name;
    private final int priority;
    private final double weight;
    private final boolean isHardConstraint;

    public AbstractConstraint(String name, int priority, double weight, boolean isHardConstraint) {
        this.name = name;
        this.priority = priority;
        this.weight = weight;
        this.isHardConstraint = isHardConstraint;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public boolean isHardConstraint() {
        return isHardConstraint;
    }
}
