/*
 * Holds one block of capacity that other schedules have already taken. It records the time span,
 * the material, line, quantity and unit it was booked for, the resources it ties up and the
 * production unit involved. SchedulingManager.handleOccupiedCapacity reads the start time, end
 * time and resource list, and records the span as an occupied window on each resource's
 * ResourceCapacity. That pass drops any entry whose start or end is missing. The class is a plain
 * mutable holder with no checks, so callers fill it through the setters before that pass runs.
 */
package kd.mmc.pfcs.service.scheduling.model.capacity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;

/**
 * 被其他排程占用的产能
 */
public class OccupiedCapacity {

    /* 资源占用开始时间 */
    private Date startTime;

    /* 资源占用结束时间 */
    private Date endTime;

    /* 物料ID */
    private Long materialId;

    /* 生产线ID */
    private Long productionLineId;

    /* 生产数量 */
    private BigDecimal scheduledQty;

    /* 生产单位 */
    private Long unitId;

    /* 占用的资源 */
    private List<Resource> resources;

    /* 生产单元 */
    private ProductionUnit productionUnit;

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getProductionLineId() {
        return productionLineId;
    }

    public void setProductionLineId(Long productionLineId) {
        this.productionLineId = productionLineId;
    }

    public BigDecimal getScheduledQty() {
        return scheduledQty;
    }

    public void setScheduledQty(BigDecimal scheduledQty) {
        this.scheduledQty = scheduledQty;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    /**
     * Collects the distinct ids of the occupied resources into a new set. A null or empty resource
     * list gives an empty immutable set, so callers need no null check, but they must not add to
     * the result in that case.
     */
    public Set<Long> getResourceIds() {

        if (resources != null && !resources.isEmpty()) {
            return resources.stream().map(Resource::getId).collect(Collectors.toSet());
        }

        return Collections.emptySet();
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public ProductionUnit getProductionUnit() {
        return productionUnit;
    }

    public void setProductionUnit(ProductionUnit productionUnit) {
        this.productionUnit = productionUnit;
    }
}
