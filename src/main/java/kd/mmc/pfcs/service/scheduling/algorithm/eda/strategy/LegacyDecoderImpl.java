/*
 * Strategy contract for turning a sampled Solution into a schedule; IHEDAAlgorithm.decode calls it
 * once per solution, and since it returns nothing, its result lives in the objects passed in.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.Solution;

public interface LegacyDecoderImpl {
    /**
     * Decodes the given solution into a scheduling solution
     * @param problem problem object
     */
    void decoding(Problem<?> problem, Solution solution, AbstractAlgorithmParameters parameters);
}
