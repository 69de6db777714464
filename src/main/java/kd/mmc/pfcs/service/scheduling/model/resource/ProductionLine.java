/*
 * Mutable holder for one production line in a scheduling problem: its shifts, daily capacity,
 * organisation and line IDs, scheduling settings, and the production units and occupied capacity
 * attached to it. Everything beyond the ID and entity is filled in through setters after
 * construction, so every reference field stays null and every number stays zero until set. The
 * objective evaluators pick lines out of the problem's resources by type and use the line ID to
 * group scheduling results. getShiftTime derives per-shift work times from the shift list.
 */
package kd.mmc.pfcs.service.scheduling.model.resource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.mmc.pfcs.service.scheduling.model.Shift;
import kd.mmc.pfcs.service.scheduling.model.capacity.OccupiedCapacity;

/**
 * 生产线资源类
 */
public class ProductionLine extends AbstractResource {

    /**
     * 班次信息
     */
    private List<Shift> shifts;

    /**
     * 日产能
     */
    private double capacityByDay;
    /**
     * kd_basedata_id基础资料
     */
    private long basedataId;

    /**
     * creatorgid组织
     */
    private long creatorgid;

    //pc5b_co_productionline生产线实体ID
    private long productionlineid;

    /**
     * 组织:-->基础资料-->生产线
     */
    private String productionLineiNumber;

    /**
     * 生产能力类型--人工线、机器线、混合线
     */
    private String capacityType;
    /**
     * 排产模式
     */
    private String schedutype;
    //需求优先级
    private long demandpriority;
    //倒班模型kd_shift_id
    private long shift;
    //生产线利用率- productionutilization
    private BigDecimal productionutilization;
    //切换生产线pc5b_ql_changeline_list pc5b_co_productionline
    private long changelineid;
    //互信线互信排产线
    private long mutualid;

    //要加入设置关联实体的pc5b_co_productionline ID
    private Set<ProductionUnit> units;

    //排除休息外的
    private Set<OccupiedCapacity> occupieds;
    private Date auditTime;
    private long changeResourceId;

    /**
     * Only the ID and entity are set here; shifts, units and occupieds stay null until their
     * setters run.
     */
    public ProductionLine (Long id, String entity) {
        super(id, entity);
    }

    public double getCapacityByDay() {
        return capacityByDay;
    }

    public void setCapacityByDay(double capacityByDay) {
        this.capacityByDay = capacityByDay;
    }

    public long getBasedataId() {
        return basedataId;
    }

    public void setBasedataId(long basedataId) {
        this.basedataId = basedataId;
    }

    public long getCreatorgid() {
        return creatorgid;
    }

    public void setCreatorgid(long creatorgid) {
        this.creatorgid = creatorgid;
    }

    public long getProductionlineid() {
        return productionlineid;
    }

    public void setProductionlineid(long productionlineid) {
        this.productionlineid = productionlineid;
    }

    public String getProductionLineiNumber() {
        return productionLineiNumber;
    }

    public void setProductionLineiNumber(String productionLineiNumber) {
        this.productionLineiNumber = productionLineiNumber;
    }

    public List<Shift> getShifts() {
        return shifts;
    }

    /**
     * Stores the list reference itself; getShiftTime reads whatever list is held at the time it is
     * called.
     */
    public void setShifts(List<Shift> shifts) {
        this.shifts = shifts;
    }

    public Set<ProductionUnit> getUnits() {
        return units;
    }

    /**
     * Writes the same field as setProdUnit, so either setter replaces what the other one set.
     */
    public void setUnits(Set<ProductionUnit> units) {
        this.units = units;
    }

    /**
     * 生产线班次列表:各班次的工作时长
     */
    public List<BigDecimal> getShiftTime() {
        // The initial capacity of 10 is only a sizing hint; the list grows to one entry per shift.
        List<BigDecimal> shiftTimeList = new ArrayList<>(10);

        // The starting zero is overwritten on the first pass and is never added, so an empty shift
        // list gives an empty result.
        BigDecimal shiftTime = BigDecimal.ZERO;
        // Shifts must have been set before this call. The output keeps the list's order, so index
        // i holds the work time of shift i; for example, work times 8 and 4 give [8, 4].
        for (Shift shift : shifts) {
            shiftTime = shift.getWorkTime();
            shiftTimeList.add(shiftTime);
        }
        return shiftTimeList;
    }

    public String getCapacityType() {
        return capacityType;
    }

    public void setCapacityType(String capacityType) {
        this.capacityType = capacityType;
    }

    public String getSchedutype() {
        return schedutype;
    }

    public void setSchedutype(String schedutype) {
        this.schedutype = schedutype;
    }

    public long getDemandpriority() {
        return demandpriority;
    }

    public void setDemandpriority(long demandpriority) {
        this.demandpriority = demandpriority;
    }

    public long getShift() {
        return shift;
    }

    public void setShift(long shift) {
        this.shift = shift;
    }

    public BigDecimal getProductionutilization() {
        return productionutilization;
    }

    public void setProductionutilization(BigDecimal productionutilization) {
        this.productionutilization = productionutilization;
    }

    public long getChangelineid() {
        return changelineid;
    }

    public void setChangelineid(long changelineid) {
        this.changelineid = changelineid;
    }

    public long getMutualid() {
        return mutualid;
    }

    public void setMutualid(long mutualid) {
        this.mutualid = mutualid;
    }

    /**
     * Alias of getUnits: both return the same set held in the units field.
     */
    public Set<ProductionUnit> getProdUnit() {
        return units;
    }

    public void setProdUnit(Set<ProductionUnit> prodUnit) {
        this.units = prodUnit;
    }

    /**
     * The held set itself is returned, so a caller that changes it changes the line's state.
     */
    public Set<OccupiedCapacity> getOccupieds() {
        return occupieds;
    }

    public void setOccupieds(Set<OccupiedCapacity> occupieds) {
        this.occupieds = occupieds;
    }

    public Date getAuditTime() {
        return auditTime;
    }

    public void setAuditTime(Date auditTime) {
        this.auditTime = auditTime;
    }

    public long getChangeResourceId() {
        return changeResourceId;
    }

    public void setChangeResourceId(long changeResourceId) {
        this.changeResourceId = changeResourceId;
    }
}
