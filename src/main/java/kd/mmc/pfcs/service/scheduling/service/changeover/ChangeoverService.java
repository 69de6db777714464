package kd.mmc.pfcs.service.scheduling.service.changeover;

import java.math.BigDecimal;

/**
 * 产线经营模式类型切换服务类
 *
 */
public interface ChangeoverService {
    
    /**
     * 获取最大切换次数
     * @return 最大切换次数
     */
    int getMaxChangeoverCount();
    
    /**
     * 获取指定资源之间的切换时间
     * @param fromResourceId 来源资源ID
     * @param toResourceId 目标资源ID
     * @return 切换时间
     */
    BigDecimal getChangeoverTime(Long fromResourceId, Long toResourceId);
    
}
