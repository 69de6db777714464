/*
 * Holds a changeover rule in memory. init reads the maximum changeover count and each matrix row
 * from the rule object, converts the row's loss into seconds by its time unit, and stores it in a
 * nested map keyed by before id, then after id. getChangeoverTime answers lookups from that map.
 * Before init runs, every pair returns zero and the count is 0.
 */
package kd.mmc.pfcs.service.scheduling.service.changeover;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mmc.pfcs.service.scheduling.util.SchedulingUtils;
import kd.mpscmm.msplan.calculation.util.convert.ConvertUtils;

public class ChangeoverServiceImpl implements ChangeoverService {
    
    /**
     * 最大切换次数
     */
    private int maxChangeoverCount ;
    
    /**
     * 切换矩阵，二维Map结构
     * key1: 切换前ID
     * key2: 切换后ID
     * value: 切换损失(秒)
     */
    private final Map<Long, Map<Long, BigDecimal >> changeoverMatrix = new HashMap<>(16);
    
    @Override
    public int getMaxChangeoverCount() {
        return maxChangeoverCount;
    }
    
    @Override
    public BigDecimal getChangeoverTime(Long fromResourceId, Long toResourceId) {
        // A missing before-id row or after-id column yields zero, so any pair not configured has
        // no changeover cost.
        Map<Long, BigDecimal> lossMap = changeoverMatrix.get(fromResourceId);
        return lossMap == null ? BigDecimal.ZERO : lossMap.getOrDefault(toResourceId, BigDecimal.ZERO);
    }
    
    /**
     * 初始化经营模式类型切换服务
     * @param changeoverRule 经营模式类型规则
     */
    public void init(DynamicObject changeoverRule){
        
        // The value is converted with ConvertUtils.toInteger and assigned to an int field.
        setMaxChangeoverCount(ConvertUtils.toInteger(changeoverRule.get("changemaxtime")));

        // 获取切换矩阵数据
        DynamicObjectCollection entryEntities = changeoverRule.getDynamicObjectCollection("entryentity");

        for (DynamicObject entryEntity : entryEntities) {
            long fromResourceId = entryEntity.getLong("prepronum_id");
            long toResourceId = entryEntity.getLong("afterpronum_id");
            BigDecimal changeoverLoss = entryEntity.getBigDecimal("changeloss");
            String timeunit = entryEntity.getString("timeunit");
            changeoverLoss =  SchedulingUtils.toSeconds(timeunit, changeoverLoss);
            // 根据fromResourceId，toResourceId 找到对应的Map和loss
            Map<Long, BigDecimal> lossMap = changeoverMatrix.computeIfAbsent(fromResourceId, k -> new HashMap<>(16));
            // A repeated before/after pair keeps the last row read, and calling init again adds to
            // the existing matrix without clearing it.
            lossMap.put(toResourceId, changeoverLoss);
        }
    }
    
    /**
     * 设置最大切换次数
     * @param maxChangeoverCount 最大切换次数
     */
    public void setMaxChangeoverCount(int maxChangeoverCount) {
        this.maxChangeoverCount = maxChangeoverCount;
    }
}
