/*
 * Mutable holder for one production unit: the line it maps to, its type, beat, cycle, daily
 * output, preparation hours, priority, auxiliary resources and an effective date range, plus a
 * capacity and a per-time quantity. Apart from the ID and entity, values arrive through setters or
 * the four-argument constructor. Capacity is one field exposed under two names, getCapacity and
 * getCapacityPerHour, so both accessor pairs read and write the same number. Scheduling results
 * refer to units by ID, and the evaluators compare these IDs to detect a changeover.
 */
package kd.mmc.pfcs.service.scheduling.model.resource;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class ProductionUnit extends AbstractResource {

    /***3000 ID*/
    protected Long unitId;

    /***3000映射字段 生产线*/
    protected Long productionLineId;

    //pc5b_ql_productline pc5b_ql_orgdept pc5b_bus_dividecap.id
    private long rowid;
    //coops --> 辅助生产
    private List<Resource> auxResource;

    // "protype"生产单元类型
    private String protype;
    // "pronumid"排产编号
    private long pronumid;
    //"beat" 节拍pc5b_ql_productline pc5b_ql_orgdept pc5b_bus_pcproduct
    private BigDecimal beat;
    //"beattime" 节拍时间
    private BigDecimal beattime;
    //"timeunit" 时间单元 -- 排产单位的单位
    private String timeunit;
    //"properiod" 生产周期
    private BigDecimal properiod;
    //"periodunit"
    private String periodunit;
    //"dayoutput"日产能-每小时能产多少 日产能=8/节拍小时 向上取整数pc5b_ql_productline pc5b_ql_orgdept pc5b_bus_pcproduct 要计算
    private BigDecimal dayoutput;
    //"baseunit"基本单位
    private long baseunit;
    //"propreparhours" 准备工时 工时准备pc5b_ql_productline pc5b_ql_orgdept pc5b_bus_pcproduct
    private BigDecimal propreparhours;
    //"workhourunit"单位数
    private String workhourunit;
    //"prolineprio"生产线优先级1
    private int prolineprio;

    /**
     * Start and end of the period in which the unit is in effect; both stay null until set, and
     * nothing in this class checks that the start comes before the end.
     */
    private Date effectPeriodStartDate;
    private Date effectPeriodEndDate;

    public long getRowid() {
        return rowid;
    }

    public void setRowid(long rowid) {
        this.rowid = rowid;
    }

    public String getProtype() {
        return protype;
    }

    public void setProtype(String protype) {
        this.protype = protype;
    }

    public long getPronumid() {
        return pronumid;
    }

    public void setPronumid(long pronumid) {
        this.pronumid = pronumid;
    }

    public BigDecimal getBeat() {
        return beat;
    }

    public void setBeat(BigDecimal beat) {
        this.beat = beat;
    }

    public BigDecimal getBeattime() {
        return beattime;
    }

    public void setBeattime(BigDecimal beattime) {
        this.beattime = beattime;
    }

    public String getTimeunit() {
        return timeunit;
    }

    public void setTimeunit(String timeunit) {
        this.timeunit = timeunit;
    }

    public BigDecimal getProperiod() {
        return properiod;
    }

    public void setProperiod(BigDecimal properiod) {
        this.properiod = properiod;
    }

    public String getPeriodunit() {
        return periodunit;
    }

    public void setPeriodunit(String periodunit) {
        this.periodunit = periodunit;
    }

    public BigDecimal getDayoutput() {
        return dayoutput;
    }

    public void setDayoutput(BigDecimal dayoutput) {
        this.dayoutput = dayoutput;
    }

    public long getBaseunit() {
        return baseunit;
    }

    public void setBaseunit(long baseunit) {
        this.baseunit = baseunit;
    }

    public BigDecimal getPropreparhours() {
        return propreparhours;
    }

    /**
     * Leaves productionLineId and unitId null, and leaves capacity and qty at zero.
     */
    public ProductionUnit(Long id, String entity) {
        super(id, entity);
    }

    /**
     * Sets the line mapping and the capacity in one step; unitId and every other field still come
     * from setters.
     */
    public ProductionUnit(Long id, String entity, Long productionLineId, double capacity) {
        super(id, entity);
        this.capacity = capacity;
        this.productionLineId = productionLineId;
    }

    public void setPropreparhours(BigDecimal propreparhours) {
        this.propreparhours = propreparhours;
    }

    public String getWorkhourunit() {
        return workhourunit;
    }

    public void setWorkhourunit(String workhourunit) {
        this.workhourunit = workhourunit;
    }

    public int getProlineprio() {
        return prolineprio;
    }

    public void setProlineprio(int prolineprio) {
        this.prolineprio = prolineprio;
    }

    public Long getUnitId() {
        return unitId;
    }
    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getProductionLineId() {
        return productionLineId;
    }

    public void setProductionLineId(Long productionLineId) {
        this.productionLineId = productionLineId;
    }

    /**
     * Returns the same capacity field as getCapacity; no per-hour conversion is applied here.
     */
    public double getCapacityPerHour() {
            return capacity;
    }

    /**
     * Overwrites the value that setCapacity and the four-argument constructor write.
     */
    public void setCapacityPerHour(double capacityPerHour) {
        this.capacity = capacityPerHour;
    }
    public double getQty() {
        return qty;
    }

    /**
     * qty is independent of capacity: setting one never changes the other.
     */
    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getCapacity() {
        return capacity;
    }

    public void setCapacity(double capacity) {
        this.capacity = capacity;
    }

    /**
     * Declared after the accessors but still initialised before any constructor body runs, so it
     * is zero unless a constructor or setter assigns it.
     */
    protected double capacity;
    /** 单位时间内的生产数量 */
    protected double qty;

    public List<Resource> getAuxResource() {
        return auxResource;
    }

    /**
     * The list is typed as Resource, so molds or any other Resource implementation can be listed;
     * the list reference is stored as given.
     */
    public void setAuxResource(List<Resource> auxResource) {
        this.auxResource = auxResource;
    }

    public Date getEffectPeriodStartDate() {
        return effectPeriodStartDate;
    }

    public void setEffectPeriodStartDate(Date effectPeriodStartDate) {
        this.effectPeriodStartDate = effectPeriodStartDate;
    }

    public Date getEffectPeriodEndDate() {
        return effectPeriodEndDate;
    }

    public void setEffectPeriodEndDate(Date effectPeriodEndDate) {
        this.effectPeriodEndDate = effectPeriodEndDate;
    }
}
