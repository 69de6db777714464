/*
 * Strategy contract for drawing solutions from a probability model. IHEDAAlgorithm calls
 * sampleInitPop with an explicit count for the initial population and sampleOne repeatedly for
 * offspring; sampleBatch takes no count argument.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy;

import java.util.List;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.ProbabilityModel;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.Solution;

public interface LegacySamplerImpl {
    List<Solution> sampleBatch(ProbabilityModel probabilityModel, Problem<?> problemInfo, AbstractAlgorithmParameters parameters);

    List<Solution> sampleInitPop(int count, ProbabilityModel probabilityModel, Problem<?> problemInfo, AbstractAlgorithmParameters parameters);

    Solution sampleOne(Problem<?> problemInfo, ProbabilityModel probabilityModel, AbstractAlgorithmParameters parameters);
}
