/*
 * Contract for a stoppable, named optimisation solver that returns a list of solutions and sends
 * listener callbacks during the run. All solve overloads funnel into the single-listener version:
 * a listener list is wrapped in the nested composite, which forwards each event to every listener
 * in list order.
 */
package kd.mmc.pfcs.service.scheduling.algorithm;

import java.util.Collections;
import java.util.List;

import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.Solution;

/**
 * 启发式算法接口
 * 定义了所有启发式算法必须实现的方法
 * 该接口允许使用不同类型的优化问题和对应的解决方案
 */
public interface HeuristicAlgorithm {
    
    /**
     * 停止算法
     */
    void stop();
    
    /**
     * 获取算法名称
     * @return 算法名称
     */
    String getName();
    
    /**
     * 获取算法描述
     * @return 算法描述
     */
    String getDescription();
    
    /**
     * 获取算法当前状态
     * @return 算法状态
     */
    AlgorithmStatus getStatus();
    
    /**
     * 求解优化问题
     * @param problem 优化问题
     * @param parameters 算法参数
     * @return 解集
     */
    default List<Solution> solve(Problem<?> problem, AlgorithmParameters parameters) {
        // Collections.emptyList() matches the List overload, so the run gets a composite with
        // nothing to forward to instead of a null listener.
        return solve(problem, parameters, Collections.emptyList());
    }
    
    /**
     * 求解优化问题
     * @param problem 优化问题
     * @param parameters 算法参数
     * @param listener 算法监听器
     * @return 解集
     */
    List<Solution> solve(Problem<?> problem, AlgorithmParameters parameters, AlgorithmListener listener);
    
    /**
     * 求解优化问题
     * @param problem 优化问题
     * @param parameters 算法参数
     * @param listeners 算法监听器列表
     * @return 解集
     */
    default List<Solution> solve(Problem<?> problem, AlgorithmParameters parameters, List<AlgorithmListener> listeners) {
        AlgorithmListener compositeListener = new CompositeAlgorithmListener(listeners);
        return solve(problem, parameters, compositeListener);
    }
    
    /**
     * 复合算法监听器实现
     */
    class CompositeAlgorithmListener implements AlgorithmListener {
        /**
         * The caller's list is held as given, not copied, so listeners added to it later also
         * receive events. A null list makes the first forwarded event throw NullPointerException.
         */
        private final List<AlgorithmListener> listeners;
        
        public CompositeAlgorithmListener(List<AlgorithmListener> listeners) {
            this.listeners = listeners;
        }
        
        @Override
        public void onAlgorithmStarted(HeuristicAlgorithm algorithm) {
            // Listeners are called in list order on the caller's thread; an exception from one
            // stops delivery of that event to the rest.
            listeners.forEach(l -> l.onAlgorithmStarted(algorithm));
        }
        
        @Override
        public void onAlgorithmCompleted(HeuristicAlgorithm algorithm, List<Solution> solutions) {
            listeners.forEach(l -> l.onAlgorithmCompleted(algorithm, solutions));
        }
        
        @Override
        public void onIterationCompleted(HeuristicAlgorithm algorithm, int iteration, Solution bestSolution) {
            listeners.forEach(l -> l.onIterationCompleted(algorithm, iteration, bestSolution));
        }
        
        @Override
        public void onNewBestSolutionFound(HeuristicAlgorithm algorithm, Solution newBestSolution) {
            listeners.forEach(l -> l.onNewBestSolutionFound(algorithm, newBestSolution));
        }
        
        @Override
        public void onAlgorithmError(HeuristicAlgorithm algorithm, Exception exception) {
            listeners.forEach(l -> l.onAlgorithmError(algorithm, exception));
        }
        
        @Override
        public void onStatusChanged(HeuristicAlgorithm algorithm, AlgorithmStatus oldStatus, AlgorithmStatus newStatus) {
            // Status changes reach every listener the same way, including the change to ERROR that
            // fires before onAlgorithmError.
            listeners.forEach(l -> l.onStatusChanged(algorithm, oldStatus, newStatus));
        }
    }
}
