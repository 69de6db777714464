/*
 * Holds objective evaluators keyed by name, along with their weights. It scores a solution on each
 * objective and combines those scores into one weighted sum. evaluateAll must run before
 * calculateTotalScore, because it supplies that method's map keys.
 */
package kd.mmc.pfcs.service.scheduling.objective;

import java.util.HashMap;
import java.util.Map;

import kd.mmc.pfcs.service.scheduling.algorithm.AbstractAlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.Solution;

/**
 * 目标评估管理器
 * 负责管理多个目标评估器，并处理目标评估的归一化和目标合并
 */
public class ObjectiveEvaluatorManager {
    
    private final Map<String, Double> weights = new HashMap<>(16) ;
    private final Map<String, ObjectiveEvaluator> evaluators = new HashMap<>(16);
    
    /**
     * 注册目标评估器
     */
    public void registerEvaluator(ObjectiveEvaluator evaluator) {
        if (evaluator == null) {
            throw new IllegalArgumentException("Evaluator cant be null.");
        }
        String name = evaluator.getName();
        // Registering a second evaluator with the same name replaces both the earlier evaluator
        // and its weight.
        evaluators.put(name, evaluator);
        weights.put(name, evaluator.getWeight());
    }
    
    /**
     * 评估解的所有目标
     * 
     * @param solution 要评估的解
     * @param problem 问题实例
     * @param parameters 算法参数
     * @return 各目标的得分（归一化到0-1，越高越好）
     */
    public Map<ObjectiveEvaluator, Double> evaluateAll(Solution solution, Problem<?> problem, AbstractAlgorithmParameters parameters) {
        Map<ObjectiveEvaluator, Double> scores = new HashMap<>(16);
        // 依次评估所有目标
        for (Map.Entry<String, ObjectiveEvaluator> entry : evaluators.entrySet()) {
            ObjectiveEvaluator objectiveEvaluator = entry.getValue();
            double score = objectiveEvaluator.evaluate(solution, problem, parameters);
            
            // 最小化目标取反，并确保分数在有效范围内
            if (!objectiveEvaluator.isMaximized()) {
                // Minimized objectives are clamped to 0..1 and then inverted, so a raw 0.2 becomes
                // 0.8.
                score = 1.0 - Math.min(1.0, Math.max(0.0, score));
            }
            scores.put(objectiveEvaluator,Math.min(1.0, Math.max(0.0, score)));
        }
        return scores;
    }

    public double calculateTotalScore(Map<ObjectiveEvaluator, Double> scoreMap){
        double totalScore = 0.0;
        for (Map.Entry<ObjectiveEvaluator, Double> entry : scoreMap.entrySet()) {
            ObjectiveEvaluator objectiveEvaluator = entry.getKey();
            Double score = entry.getValue();
            // Weights are not normalised: scores 0.8 and 0.5 with weights 0.6 and 0.4 give 0.68.
            // Every key must belong to a registered evaluator; otherwise get returns null and
            // unboxing throws NullPointerException.
            score *= weights.get(objectiveEvaluator.getName());
            totalScore += score;
        }
        return totalScore;
    }
}
