/*
 * Keeps registered constraints ordered by descending priority and evaluates a solution against all
 * of them, returning the combined result.
 */
package kd.mmc.pfcs.service.scheduling.constraint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.mmc.pfcs.service.scheduling.model.Solution;

/**
 * 约束管理器
 */
public class ConstraintManager {
    private final List<Constraint> constraints = new ArrayList<>(10);

    public void registerConstraint(Constraint constraint) {
        if (constraint == null) {
            throw new IllegalArgumentException("Constraint cannot be null");
        }
        constraints.add(constraint);

        // 按优先级降序排列
        constraints.sort(Comparator.comparingInt(Constraint::getPriority).reversed());
    }

    public Constraint getConstraint(int index) {
        return constraints.get(index);
    }

    /**
     * This is the live internal list, so additions made through it skip the null check and the
     * sort.
     */
    public List<Constraint> getConstraintList() {
        return constraints;
    }

    public CompositeConstraintCheckResult evaluateAll(Solution solution) {
        // Every constraint is checked in priority order, even after a hard one has failed.
        List<ConstraintCheckResult> constraintCheckResults = constraints.stream()
                .map(constraint -> constraint.check(solution))
                .collect(Collectors.toList());

        return new CompositeConstraintCheckResult(constraintCheckResults);
    }
}
