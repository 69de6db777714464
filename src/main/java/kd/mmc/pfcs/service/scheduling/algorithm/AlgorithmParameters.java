package kd.mmc.pfcs.service.scheduling.algorithm;

import java.util.Map;

/**
 * 算法参数接口
 * 所有启发式算法的参数都应该实现此接口
 */
public interface AlgorithmParameters {
    
    /**
     * 获取参数值
     * @param paramName 参数名称
     * @return 参数值
     */
    Object getParameter(String paramName);
    
    /**
     * 设置参数值
     * @param paramName 参数名称
     * @param value 参数值
     */
    void setParameter(String paramName, Object value);
    
    /**
     * 获取所有参数
     * @return 参数映射
     */
    Map<String, Object> getAllParameters();
}
