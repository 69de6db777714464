/*
 * Strategy contract for the EDA probability model: initUniformModel builds the starting model, and
 * learn derives each generation's model from the previous one and the elite solutions.
 * IHEDAAlgorithm casts both results to EDAProbabilityModel in its model hooks, so implementations
 * used there must return that type.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy;

import java.util.List;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.EDAParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.ProbabilityModel;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.Solution;

public interface LegacyLearnerImpl {
    /**
     * Learner: Estimate probability model of current generation based on probability model of previous generation and elite solutions
     * @param problemInfo Problem information
     * @param lastProbability Previous probability model
     * @param eliteSolutions Elite solution list
     * @param parameters Algorithm parameters
     * @return the probability model of current generation
     */
    ProbabilityModel learn(Problem<?> problemInfo, ProbabilityModel lastProbability, List<Solution> eliteSolutions, AbstractAlgorithmParameters parameters);

    ProbabilityModel initUniformModel(Problem<?> problemInfo, EDAParameters parameters);
}
