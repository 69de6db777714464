/*
 * Bundles the per-production-line inputs that decoding reads: the line id, the shifts in start
 * order, the orders by id, the candidate units per material, pre-existing occupations per shift,
 * and base materials per shift. LineDecodeContext reads this object when it is built. It takes its
 * starting time from the first shift and seeds its per-shift material sets from baseMatsByShift.
 * Every setter stores the caller's collection itself, and every field stays null until it is set.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.decoder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.pfcs.service.scheduling.model.Shift;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;

/**
 * 解码规则上下文<br>
 * [规则]
 */
public class DecodeRule {

    /**生产线ID*/
    private Long productionLineId;
    /** 按开始时间升序排列的班次列表 */
    private List<Shift> sortedShifts;
    /**id->order*/
    private Map<Long,Order> orderById;
    /**物料对生产单位*/
    private Map<Long,List<ProductionUnit>>unitsByMat;
    /**班次ID->初始占用资源*/
    private Map<Long, List<InitResources>>initByShift;
    /**班次ID->基料*/
    private Map<Long,Set<Long>>baseMatsByShift;

    public void setProductionLineId(Long productionLineId) {
        this.productionLineId = productionLineId;
    }

    public Long getProductionLineId() {
        return productionLineId;
    }

    /**
     * Order matters. LineDecodeContext takes the begin time of element 0 as its starting cursor,
     * so an unsorted list would start decoding from the wrong shift.
     */
    public void setSortedShifts(List<Shift> sortedShifts) {
        this.sortedShifts = sortedShifts;
    }

    public List<Shift> getSortedShifts() {
        return sortedShifts;
    }

    public void setOrderById(Map<Long, Order> orderById) {
        this.orderById = orderById;
    }

    public Map<Long, Order> getOrderById() {
        return orderById;
    }

    /**
     * LineDecodeContext copies each non-empty set into its own matsByShift and skips null or empty
     * sets. Later changes made during decoding therefore do not reach this map.
     */
    public void setBaseMatsByShift(Map<Long, Set<Long>> baseMatsByShift) {
        this.baseMatsByShift = baseMatsByShift;
    }


    public Map<Long, Set<Long>> getBaseMatsByShift() {
        return baseMatsByShift;
    }

    public Map<Long, List<InitResources>> getInitByShift() {
        return initByShift;
    }

    /**
     * Keyed by shift id. Each entry lists the occupations already present in that shift before
     * decoding starts.
     */
    public void setInitByShift(Map<Long, List<InitResources>> initByShift) {
        this.initByShift = initByShift;
    }

    public Map<Long, List<ProductionUnit>> getUnitsByMat() {
        return unitsByMat;
    }

    /**
     * Keyed by material id. Each value lists the production units that can make that material.
     */
    public void setUnitsByMat(Map<Long, List<ProductionUnit>> unitsByMat) {
        this.unitsByMat = unitsByMat;
    }
}
