package kd.mmc.pfcs.service.scheduling.service;

import kd.mmc.pfcs.service.scheduling.algorithm.AlgorithmParameters;
import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.Solution;

/**
 * 种群初始化服务接口
 */
public interface PopulationInitializationService {
    
    /**
     * 初始化种群，返回最优个体
     * @param problem 问题对象，包含算法所需的所有输入数据
     * @param params 算法参数
     * @return 最优个体解
     */
    Solution initializePopulation(Problem<?> problem, AlgorithmParameters params);
}
