/*
 * Holds resource switch times in memory. init reads each rule row (before resource, after
 * resource, time and its unit), converts the time into seconds, and stores it in a nested map
 * keyed by before resource, then after resource. getSwitchTime looks pairs up there, and pairs
 * that are not configured return zero.
 */
package kd.mmc.pfcs.service.scheduling.service.changeover;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mmc.pfcs.service.scheduling.util.SchedulingUtils;

public class ResourceSwitchServiceImpl implements ResourceSwitchService {
    
    /**
     * 资源切换矩阵，二维Map结构
     * key1: 来源资源ID
     * key2: 目标资源ID
     * value: 切换时间(秒)
     */
    private Map<Long, Map<Long, BigDecimal>> resourceSwitchMatrix = new HashMap<>(16);

    @Override
    public BigDecimal getSwitchTime(Long fromResourceId, Long toResourceId) {
        Map<Long, BigDecimal> lossMap = resourceSwitchMatrix.get(fromResourceId);
        // A missing source row or target column yields zero rather than null.
        return lossMap == null ? BigDecimal.ZERO : lossMap.getOrDefault(toResourceId, BigDecimal.ZERO);
    }
    
    /**
     * 设置资源切换矩阵
     * @param resourceSwitchMatrix 资源切换矩阵
     */
    public void setResourceSwitchMatrix(Map<Long, Map<Long, BigDecimal>> resourceSwitchMatrix) {
        // The given map replaces the current matrix, and a later init writes its rows into that
        // same map.
        this.resourceSwitchMatrix = resourceSwitchMatrix;
    }
    
    public void init(DynamicObject resourceSwitchRule) {
        DynamicObjectCollection entryEntities = resourceSwitchRule.getDynamicObjectCollection("entryentity");
        
        for (DynamicObject entryEntity : entryEntities) {
            long fromResourceId = entryEntity.getLong("beforeresource_id");
            long toResourceId = entryEntity.getLong("afterresource_id");
            BigDecimal changeoverLoss = entryEntity.getBigDecimal("changetime");
            String timeunit = entryEntity.getString("timeunit");
            changeoverLoss = SchedulingUtils.toSeconds(timeunit, changeoverLoss);
            Map<Long, BigDecimal> lossMap = 
                this.resourceSwitchMatrix.computeIfAbsent(fromResourceId, k -> new HashMap<>(16));
            // If a rule repeats a source/target pair, the last row read wins.
            lossMap.put(toResourceId, changeoverLoss);
        }
    }

}
