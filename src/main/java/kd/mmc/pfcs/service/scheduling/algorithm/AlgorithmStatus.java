/*
 * Lifecycle states of a heuristic solver, with checks for running and finished.
 */
package kd.mmc.pfcs.service.scheduling.algorithm;

/**
 * 启发式算法状态枚举
 */
public enum AlgorithmStatus {
    NOT_STARTED,//未开始
    RUNNING,//运行中
    COMPLETED,//完成
    STOPPED,//停止
    ERROR;//错误
    
    /**
     * 判断算法是否正在运行
     * @return 是否正在运行
     */
    public boolean isRunning() {
        return this == RUNNING;
    }
    
    /**
     * 判断算法是否已终止
     * @return 是否已终止
     */
    public boolean isTerminated() {
        // NOT_STARTED and RUNNING are the only non-terminal states.
        return this == COMPLETED || this == STOPPED || this == ERROR;
    }
}
