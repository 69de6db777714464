package kd.mmc.pfcs.service.scheduling.algorithm.eda;

/**
 * <h1>ProbabilityModel</h1>
 *
 * <p>
 * Marker interface representing the probabilistic model used by EDA algorithms
 * to guide the search process.
 *
 * A <code>ProbabilityModel</code> defines how new candidate solutions are generated
 * and how information from elite solutions is captured to refine the search space
 * in each iteration.
 *
 */
public interface ProbabilityModel {
}
