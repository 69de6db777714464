/*
 * Holds the probability tables an EDA samples from: a per-context distribution over lines, a
 * per-context, per-line, per-position distribution, and the maximum position count for each line.
 * The maps start empty and keep insertion order.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda;

import java.util.LinkedHashMap;
import java.util.Map;

public class EDAProbabilityModel implements ProbabilityModel {
    // 分配阶段：P(line="L"|ctx)
    Map<Long, Map<Long, Double>> allocProb = new LinkedHashMap<>();
    // 位置阶段：P(pos=t|line="L", ctx)
    Map<Long, Map<Integer, Map<Long, Double>>> posProb = new LinkedHashMap<>();
    // 产线->最大位置数
    Map<Long, Integer> maxPositionsByLine = new LinkedHashMap<>();

    // 获取线最大位置序列
    public Map<Long, Integer> getMaxPositionsByLine() {
        return maxPositionsByLine;
    }

    // 设置线最大位置序列
    public void setMaxPositionsByLine(Map<Long, Integer> maxPositionsByLine) {
        // Setters replace the map reference and getters return the live map, so a caller editing a
        // returned map changes this model directly.
        this.maxPositionsByLine = maxPositionsByLine;
    }

    // 设置分配概率分布
    public void setAllocProb(Map<Long, Map<Long, Double>> allocProb) {
        this.allocProb = allocProb;
    }

    // 设置位置概率分布
    public void setPosProb(Map<Long, Map<Integer, Map<Long, Double>>> posProb) {
        this.posProb = posProb;
    }

    public Map<Long, Map<Long, Double>> getAllocProb() {
        return allocProb;
    }

    public Map<Long, Map<Integer, Map<Long, Double>>> getPosProb() {
        return posProb;
    }
}
