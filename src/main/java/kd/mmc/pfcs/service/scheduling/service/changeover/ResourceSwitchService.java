package kd.mmc.pfcs.service.scheduling.service.changeover;

import java.math.BigDecimal;

/**
 * 资源切换服务类
 *
 */
public interface ResourceSwitchService {
    /**
     * 获取指定资源之间的切换时间
     * @param fromResourceId 来源资源ID
     * @param toResourceId 目标资源ID
     * @return 切换时间
     */
    BigDecimal getSwitchTime(Long fromResourceId, Long toResourceId);
}
