/*
 * Runs a scheduling problem through a heuristic algorithm and its parameter set, and returns the
 * algorithm's solutions. The two fields are shared state. A caller either sets both through the
 * setters and calls schedule, or calls scheduleIHEDAAlgorithm, which overwrites both with an EDA
 * setup built from a key/value map and then delegates to schedule. The fields persist, so a later
 * schedule call reuses whatever configuration was set last.
 */
package kd.mmc.pfcs.service.scheduling.application;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mmc.pfcs.service.scheduling.algorithm.AlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.HeuristicAlgorithm;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.EDAParameters;
import kd.mmc.pfcs.service.scheduling.algorithm.eda.IHEDAAlgorithm;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.Solution;

public class Scheduler {
    private AlgorithmParameters parameters;
    private HeuristicAlgorithm heuristicAlgorithm;


    /**
     * Checks the problem, then the algorithm, then the parameters, and throws KDBizException
     * naming the first one that is missing. Otherwise it returns exactly what solve yields.
     */
    public List<Solution> schedule(Problem<?> problem) {
        if (problem == null) {
            throw new KDBizException("problem is null.");
        }
        if (heuristicAlgorithm == null) {
            throw new KDBizException("heuristicAlgorithm is null.");
        }
        if (parameters == null) {
            throw new KDBizException("parameters is null.");
        }
        return heuristicAlgorithm.solve(problem, parameters);
    }

    public List<Solution> scheduleIHEDAAlgorithm(Problem<?> problem, Map<String, Object> params) {
        // Replaces any parameters set earlier. Each map entry goes to setParameter unchanged, and
        // an empty map adds no settings.
        parameters = new EDAParameters();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            parameters.setParameter(entry.getKey(), entry.getValue());
        }
        // The algorithm gets a localized name and description plus the problem itself, and is then
        // validated and run by schedule.
        heuristicAlgorithm = new IHEDAAlgorithm(
                ResManager.loadKDString("分布式估计算法（Estimation of Distribution Algorithms，EDA）", "Scheduler_0", "mmc-pfcs-service", new Object[0]),
                ResManager.loadKDString("一种进化计算技术，它通过概率模型来指导搜索过程，而不是依赖传统的遗传算法中的交叉和变异操作。EDA的核心思想是通过统计学习方法从种群中学习并建立一个概率模型，这个模型描述了解的分布，然后通过对模型的采样来生成新的候选解。", "Scheduler_1", "mmc-pfcs-service", new Object[0]), problem
        );
        return schedule(problem);
    }

    public AlgorithmParameters getParameters() {
        return parameters;
    }

    public void setParameters(AlgorithmParameters parameters) {
        this.parameters = parameters;
    }

    public HeuristicAlgorithm getHeuristicAlgorithm() {
        return heuristicAlgorithm;
    }

    public void setHeuristicAlgorithm(HeuristicAlgorithm heuristicAlgorithm) {
        this.heuristicAlgorithm = heuristicAlgorithm;
    }
}
