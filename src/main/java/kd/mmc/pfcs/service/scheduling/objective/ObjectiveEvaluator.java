/*
 * Contract shared by all objectives: a name that ObjectiveEvaluatorManager uses as its
 * registration key, a description, a weight for the combined score, a raw score for one solution,
 * and whether higher raw scores are better.
 */
package kd.mmc.pfcs.service.scheduling.objective;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.Solution;

public interface ObjectiveEvaluator {
    
    /**
     * 获取目标名称
     */
    String getName();
    
    /**
     * 获取目标描述
     */
    String getDescription();
    
    /**
     * 获取目标权重
     */
    double getWeight();
    
    /**
     * 计算目标分数
     * @param solution 要评价的解
     * @param problem 问题实例
     * @param parameters 算法参数
     * @return 目标分数
     */
    double evaluate(Solution solution, Problem<?> problem, AbstractAlgorithmParameters parameters);
    
    /**
     * 是否是最大化目标
     * @return true表示最大化目标，false表示最小化目标
     */
    boolean isMaximized();
}
