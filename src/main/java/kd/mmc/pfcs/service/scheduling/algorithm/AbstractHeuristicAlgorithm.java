/*
 * Carries the state every heuristic solver shares (name, description, current status and a stop
 * flag) and turns lifecycle steps into listener events. A subclass's solve calls beforeSolve
 * first, polls shouldStop while iterating, reports progress through the notify methods, and ends
 * with afterSolve or, on failure, notifyAlgorithmError. Every status move goes through setStatus,
 * which fires onStatusChanged only when the value really changes.
 */
package kd.mmc.pfcs.service.scheduling.algorithm;

import java.util.List;

import kd.mmc.pfcs.service.scheduling.model.Solution;

/**
 * 启发式算法抽象基类
 */
public abstract class AbstractHeuristicAlgorithm implements HeuristicAlgorithm {
    
    private final String name;
    private final String description;
    private AlgorithmStatus status;
    /**
     * Volatile so that a stop() call from another thread is seen by a running loop. It is set to
     * false only in the constructor, so once stopped, this instance keeps answering true from
     * shouldStop.
     */
    private volatile boolean stopRequested;
    
    /**
     * 构造函数
     * @param name 算法名称
     * @param description 算法描述
     */
    public AbstractHeuristicAlgorithm(String name, String description) {
        this.name = name;
        this.description = description;
        this.status = AlgorithmStatus.NOT_STARTED;
        this.stopRequested = false;
    }
    
    @Override
    public void stop() {
        this.stopRequested = true;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public AlgorithmStatus getStatus() {
        return status;
    }
    
    /**
     * 在算法开始前调用
     * @param listener 算法监听器
     */
    protected void beforeSolve(AlgorithmListener listener) {
        setStatus(AlgorithmStatus.RUNNING, listener);
        if (listener != null) {
            listener.onAlgorithmStarted(this);
        }
    }
    
    /**
     * 在算法完成后调用
     * @param solutions 解集
     * @param listener 算法监听器
     */
    protected void afterSolve(List<Solution> solutions, AlgorithmListener listener) {
        // A run that ended because stop() was called reports STOPPED rather than COMPLETED, and
        // the status event fires before onAlgorithmCompleted.
        if (stopRequested) {
            setStatus(AlgorithmStatus.STOPPED, listener);
        } else {
            setStatus(AlgorithmStatus.COMPLETED, listener);
        }
        
        if (listener != null) {
            listener.onAlgorithmCompleted(this, solutions);
        }
    }
    
    /**
     * 检查是否需要停止算法
     * @return 是否需要停止
     */
    protected boolean shouldStop() {
        return stopRequested;
    }
    
    /**
     * 设置算法状态
     * @param status 算法状态
     * @param listener 算法监听器
     */
    protected void setStatus(AlgorithmStatus status, AlgorithmListener listener) {
        AlgorithmStatus oldStatus = this.status;
        this.status = status;
        // Setting the same status twice, such as RUNNING when already RUNNING, sends no event;
        // with a null listener the field is still updated.
        if (listener != null && oldStatus != status) {
            listener.onStatusChanged(this, oldStatus, status);
        }
    }
    
    /**
     * 在算法迭代完成时调用
     * @param iteration 迭代次数
     * @param bestSolution 当前最优解
     * @param listener 算法监听器
     */
    protected void notifyIterationCompleted(int iteration, Solution bestSolution, AlgorithmListener listener) {
        if (listener != null) {
            listener.onIterationCompleted(this, iteration, bestSolution);
        }
    }
    
    /**
     * 在发现新最优解时调用
     * @param newBestSolution 新最优解
     * @param listener 算法监听器
     */
    protected void notifyNewBestSolutionFound(Solution newBestSolution, AlgorithmListener listener) {
        if (listener != null) {
            listener.onNewBestSolutionFound(this, newBestSolution);
        }
    }
    
    /**
     * 在算法发生错误时调用
     * @param exception 异常
     * @param listener 算法监听器
     */
    protected void notifyAlgorithmError(Exception exception, AlgorithmListener listener) {
        // Unlike the other notify methods, this one also moves the status to ERROR, firing
        // onStatusChanged before onAlgorithmError.
        setStatus(AlgorithmStatus.ERROR, listener);
        if (listener != null) {
            listener.onAlgorithmError(this, exception);
        }
    }
}
