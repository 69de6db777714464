package kd.mmc.pfcs.service.scheduling.algorithm;

import java.util.List;

import kd.mmc.pfcs.service.scheduling.model.Solution;

/**
 * 算法监听器接口
 */
public interface AlgorithmListener {
    
    /**
     * 算法开始时调用
     * @param algorithm 启发式算法
     */
    void onAlgorithmStarted(HeuristicAlgorithm algorithm);
    
    /**
     * 算法完成时调用
     * @param algorithm 启发式算法
     * @param solutions 解集
     */
    void onAlgorithmCompleted(HeuristicAlgorithm algorithm, List<Solution> solutions);
    
    /**
     * 算法迭代完成时调用
     * @param algorithm 启发式算法
     * @param iteration 迭代次数
     * @param bestSolution 当前最优解
     */
    void onIterationCompleted(HeuristicAlgorithm algorithm, int iteration, Solution bestSolution);
    
    /**
     * 发现新的最优解时调用
     * @param algorithm 启发式算法
     * @param newBestSolution 新的最优解
     */
    void onNewBestSolutionFound(HeuristicAlgorithm algorithm, Solution newBestSolution);
    
    /**
     * 算法发生错误时调用
     * @param algorithm 启发式算法
     * @param exception 异常
     */
    void onAlgorithmError(HeuristicAlgorithm algorithm, Exception exception);
    
    /**
     * 算法状态变更时调用
     * @param algorithm 启发式算法
     * @param oldStatus 旧状态
     * @param newStatus 新状态
     */
    void onStatusChanged(HeuristicAlgorithm algorithm, AlgorithmStatus oldStatus, AlgorithmStatus newStatus);
}
