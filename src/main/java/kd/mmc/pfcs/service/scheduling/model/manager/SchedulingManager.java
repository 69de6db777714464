/*
 * Holds the state of one scheduling run. That is the configuration, the production lines by id,
 * the occupied capacity supplied from outside, and caches of line, resource, unit and order
 * capacities. Capacities are created on first request and then reused, so every caller of a
 * getOrCreate method shares and changes the same instance for a given id. Occupied windows reach
 * resource capacities only through handleOccupiedCapacity, so it has to run before those windows
 * are read. The caches are plain HashMaps with no synchronization.
 */
package kd.mmc.pfcs.service.scheduling.model.manager;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.mmc.pfcs.common.model.scheduleing.SchedulingParamConfig;
import kd.mmc.pfcs.service.scheduling.model.Shift;
import kd.mmc.pfcs.service.scheduling.model.TimeWindow;
import kd.mmc.pfcs.service.scheduling.model.capacity.LineCapacity;
import kd.mmc.pfcs.service.scheduling.model.capacity.OccupiedCapacity;
import kd.mmc.pfcs.service.scheduling.model.capacity.OrderCapacity;
import kd.mmc.pfcs.service.scheduling.model.capacity.ResourceCapacity;
import kd.mmc.pfcs.service.scheduling.model.capacity.UnitCapacity;
import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;
import kd.mmc.pfcs.service.scheduling.util.SchedulingUtils;

/**
 * 排程管理器
 * 管理排程配置、生产线以及各类产能
 */
public class SchedulingManager {

    // 排程配置
    private final SchedulingParamConfig schedulingConfig;

    // 生产线 key: productionLineId
    private final Map<Long, ProductionLine> lineMap;

    // 资源产能 key: resourceId
    private final Map<Long, ResourceCapacity> resourceCapacityMap = new HashMap<>(16);

    private final Map<Long, UnitCapacity> unitCapacityMap = new HashMap<>(16);

    private final Map<Long, LineCapacity> lineCapacityMap = new HashMap<>(16);

    private final Map<Long, OrderCapacity> orderCapacityMap = new HashMap<>(16);

    /**
     * Keyed as the caller supplies it. handleOccupiedCapacity edits the lists in it in place.
     */
    private final Map<Long, List<OccupiedCapacity>> occupiedCapacityMap;

    public SchedulingManager(SchedulingParamConfig schedulingConfig,
                             List<ProductionLine> productionLineList,
                             Map<Long, List<OccupiedCapacity>> occupiedCapacityMap) {

        this.schedulingConfig = schedulingConfig;
        this.occupiedCapacityMap = occupiedCapacityMap;

        // 初始化生产线
        Objects.requireNonNull(productionLineList, "productionLineList cannot be null");
        // When two lines share an id, the first one in the list is kept and later ones are
        // ignored.
        this.lineMap = productionLineList.stream().collect(Collectors.toMap(
                ProductionLine::getProductionlineid, Function.identity(), (v1, v2) -> v1));
    }

    public SchedulingParamConfig getSchedulingConfig() {
        return schedulingConfig;
    }

    /**
     * 根据生产线ID获取生产线
     */
    public ProductionLine getProductionLine(Long productionLineId) {
        return this.lineMap.get(productionLineId);
    }

    /*------------------------------------ 资源产能 ------------------------------------*/

    /**
     * 处理被占用的产能
     * 丢弃时间无效的占用产能，并把有效的占用时间段登记到对应的资源产能
     */
    public Map<Long, List<OccupiedCapacity>> handleOccupiedCapacity() {

        // 如果没有被占用的产能，则直接返回
        if (this.occupiedCapacityMap == null || this.occupiedCapacityMap.isEmpty()) {
            // Returns the map as given, which may be null, so callers must handle a null result.
            return this.occupiedCapacityMap;
        }

        /*
         遍历所有被占用的产能
         1. 丢弃开始时间或者结束时间无效
         2. 更新资源产能
        */
        for (List<OccupiedCapacity> occupiedCapacities : this.occupiedCapacityMap.values()) {
            Iterator<OccupiedCapacity> iterator = occupiedCapacities.iterator();
            while (iterator.hasNext()) {
                OccupiedCapacity occupiedCapacity = iterator.next();
                Date startTime = occupiedCapacity.getStartTime();
                Date endTime = occupiedCapacity.getEndTime();

                if (startTime == null || endTime == null) {
                    // Entries missing either end are removed from the caller's own list. The list
                    // must support removal, and the pruned map is what is returned.
                    iterator.remove();
                    continue;
                }

                // The same TimeWindow object is added to every resource of this entry.
                TimeWindow timeWindow = new TimeWindow(startTime, endTime);

                // Kept entries must have a non-null resource list, or this loop throws. An empty
                // list records the window nowhere.
                for (Resource resource : occupiedCapacity.getResources()) {
                    ResourceCapacity resourceCapacity = this.getOrCreateResourceCapacity(resource);
                    resourceCapacity.addOccupiedTimeWindow(timeWindow);
                }
            }
        }

        return this.occupiedCapacityMap;
    }


    /*------------------------------------ 生产线产能 ------------------------------------*/


    /**
     * 根据生产线Id返回产能.如果没有，则先建立然后返回
     */
    public LineCapacity getOrCreateLineCapacity(Long productionLineId) {
        return this.lineCapacityMap.computeIfAbsent(productionLineId, this::createLineCapacity);
    }

    /**
     * 初始化生产线产能
     */
    private LineCapacity createLineCapacity(Long productionLineId) {

        // The line id must be one given to the constructor. An unknown id gives null, and the loop
        // below then throws a NullPointerException.
        ProductionLine productionLine = this.getProductionLine(productionLineId);
        BigDecimal totalCapacity = BigDecimal.ZERO;

        // 累加生产线所有班次的时长作为总产能
        for (Shift shift : productionLine.getShifts()) {
            // Total capacity is the sum of the durations of all the line's shifts, so a line with
            // no shifts gets zero.
            totalCapacity = totalCapacity.add(SchedulingUtils.calculateDuration(shift));
        }

        LineCapacity lineCapacity = new LineCapacity(productionLine, totalCapacity);

        // 产能利用率以百分比保存，需要乘以0.01（等同于除以100）
        BigDecimal capacityUtilizationRate = productionLine.getProductionutilization().multiply(new BigDecimal("0.01"));
        lineCapacity.setCapacityUtilizationRate(capacityUtilizationRate);
        lineCapacity.adjustDailyBatchInfo();

        return lineCapacity;
    }


    /*------------------------------------ 资源产能 ------------------------------------*/

    /**
     * 根据资源Id返回产能.如果没有，则先建立然后返回
     */
    public ResourceCapacity getOrCreateResourceCapacity(Resource resource) {
        Objects.requireNonNull(resource, "resource cannot be null");
        // Resources with equal ids share one ResourceCapacity, so windows from different occupied
        // entries build up together.
        return this.resourceCapacityMap.computeIfAbsent(resource.getId(), k -> new ResourceCapacity());
    }

    /*------------------------------------ 生产单元产能 ------------------------------------*/

    /**
     * 根据单元Id返回产能.如果没有，则先建立然后返回
     */
    public UnitCapacity getOrCreateUnitCapacity(ProductionUnit productionUnit, BigDecimal capacityUtilizationRate) {
        Objects.requireNonNull(productionUnit, "productionUnit cannot be null");
        // Cached by unit id only, so the rate given on the first call wins. A later call for the
        // same unit with a different rate returns the capacity built with the first rate.
        return this.unitCapacityMap.computeIfAbsent(productionUnit.getId(), k -> new UnitCapacity(productionUnit, capacityUtilizationRate));
    }

    /*------------------------------------ 订单产能 ------------------------------------*/
    public OrderCapacity getOrCreateOrderCapacity(UnScheduledOrder unScheduledOrder) {
        Objects.requireNonNull(unScheduledOrder, "unScheduledOrder cannot be null");
        // Keyed by the order's own id, so repeated calls return the same OrderCapacity and its
        // remaining quantity carries over between calls.
        return this.orderCapacityMap.computeIfAbsent(unScheduledOrder.getId(), k -> new OrderCapacity(unScheduledOrder));
    }

}
