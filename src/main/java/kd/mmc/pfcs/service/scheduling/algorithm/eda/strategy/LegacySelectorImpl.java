/*
 * Strategy contract for choosing among solutions: elite and archive selection, Pareto fronts,
 * domination tests for convergence, sorting by a named objective key, deduplication and merging.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy;

import java.util.List;

import kd.mmc.pfcs.service.scheduling.model.Solution;

public interface LegacySelectorImpl {
    List<Solution> selectN(List<Solution> population, int n, boolean isFirstIteration);

    List<Solution> selectPareto(List<Solution> population);

    List<Solution> merge(List<Solution> population1, List<Solution> population2);

    boolean dominates(Solution a, Solution b);

    List<Solution> sortSolutions(List<Solution> population1, String key);

    List<Solution> dedupSolutions(List<Solution> population2, int size, int floorLength);
}
