/*
 * Holds the scheduling figures of one entry row of a production-line rule: the product or material
 * and its id, beat count and beat time, production cycle, daily output with its base unit, and
 * preparation time. The constructor reads each value from the row. It passes the three time-unit
 * strings through MpsChangeLineModel.getTimeunitNumbers and stores the returned values in place of
 * the raw ones. The deprecated unit-id fields and productionunit are never filled by the
 * constructor and stay 0 unless set.
 */
package kd.mmc.pfcs.calcnode.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description : 产品线排产相关实体，关联生产线获取排产的相关数据
 */
public class MpsProductionScheduModel {
    /**
     * MpsProductionLineModel compares this with bd_material to decide which rows add to its
     * material id set.
     */
    private String productiontype;//生产类型 为产品或物料之一
    private long productionid;//产品（物料）id
    private BigDecimal beatnum;//节拍数(排产产量值）
    private long productionunit;//产品节拍单位
    private BigDecimal beattime;//节拍时间
    @Deprecated
    private long timeunit;//时间单位（已废弃）
    private String timeunitnumber;//以节拍为主的时间单位编号
    private BigDecimal productioncycle;//生产周期
    @Deprecated
    private long cycleunitid;//周期单位id（已废弃）
    private String cycleunitNumber;//生产周期单位
    private BigDecimal dailyproduction;//日产
    private long dailyproductionUnitid;//日产基础单位
    private BigDecimal preparetime;//准备时间
    @Deprecated
    private long preparetimeUnit;//准备时间单位（已废弃）
    private String preparetimeUnitNumber;//准备时间单位编号

    /**
     * The row's pronum reference must be present, because its id is read without a null check.
     */
    public MpsProductionScheduModel(DynamicObject dynamicObjects) {
        this.productiontype = dynamicObjects.getString("protype");
        this.productionid = dynamicObjects.getDynamicObject("pronum").getLong("id");
        this.beatnum = dynamicObjects.getBigDecimal("beat");
        this.beattime = dynamicObjects.getBigDecimal("beattime");
        // 在此将时间转化为基础的那个编号
        this.timeunitnumber = dynamicObjects.getString("timeunit");
        // Each unit string is read raw and then replaced by the result of getTimeunitNumbers,
        // called on a new MpsChangeLineModel each time; the same two steps repeat for the cycle
        // unit and the preparation-time unit.
        this.timeunitnumber = new MpsChangeLineModel().getTimeunitNumbers(timeunitnumber);
        this.productioncycle = dynamicObjects.getBigDecimal("properiod");
        this.cycleunitNumber = dynamicObjects.getString("periodunit");
        this.cycleunitNumber = new MpsChangeLineModel().getTimeunitNumbers(cycleunitNumber);
        this.dailyproduction = dynamicObjects.getBigDecimal("dayoutput");
        // baseunit.id is read as a property path, giving the id of the row's base unit in one
        // call.
        this.dailyproductionUnitid = dynamicObjects.getLong("baseunit.id");
        this.preparetime = dynamicObjects.getBigDecimal("propreparhours");
        this.preparetimeUnitNumber = dynamicObjects.getString("workhourunit");
        this.preparetimeUnitNumber = new MpsChangeLineModel().getTimeunitNumbers(preparetimeUnitNumber);
    }

    public String getPreparetimeUnitNumber() {
        return preparetimeUnitNumber;
    }

    public void setPreparetimeUnitNumber(String preparetimeUnitNumber) {
        this.preparetimeUnitNumber = preparetimeUnitNumber;
    }

    public String getTimeunitnumber() {
        return timeunitnumber;
    }

    public void setTimeunitnumber(String timeunitnumber) {
        this.timeunitnumber = timeunitnumber;
    }

    public String getCycleunitNumber() {
        return cycleunitNumber;
    }

    public void setCycleunitNumber(String cycleunitNumber) {
        this.cycleunitNumber = cycleunitNumber;
    }

    public long getDailyproductionUnitid() {
        return dailyproductionUnitid;
    }

    public void setDailyproductionUnitid(long dailyproductionUnitid) {
        this.dailyproductionUnitid = dailyproductionUnitid;
    }

    /**
     * The constructor never sets this deprecated field, so it returns 0 unless the setter was
     * called.
     */
    public long getPreparetimeUnit() {
        return preparetimeUnit;
    }

    public void setPreparetimeUnit(long preparetimeUnit) {
        this.preparetimeUnit = preparetimeUnit;
    }

    public String getProductiontype() {
        return productiontype;
    }

    public void setProductiontype(String productiontype) {
        this.productiontype = productiontype;
    }

    public long getProductionid() {
        return productionid;
    }

    public void setProductionid(long productionid) {
        this.productionid = productionid;
    }

    public BigDecimal getBeatnum() {
        return beatnum;
    }

    public void setBeatnum(BigDecimal beatnum) {
        this.beatnum = beatnum;
    }

    /**
     * The constructor never sets productionunit, so it stays 0 unless the setter was called.
     */
    public long getProductionunit() {
        return productionunit;
    }

    public void setProductionunit(long productionunit) {
        this.productionunit = productionunit;
    }

    public BigDecimal getBeattime() {
        return beattime;
    }

    public void setBeattime(BigDecimal beattime) {
        this.beattime = beattime;
    }

    /**
     * The constructor never sets this deprecated field; timeunitnumber holds the unit instead.
     */
    public long getTimeunit() {
        return timeunit;
    }

    public void setTimeunit(long timeunit) {
        this.timeunit = timeunit;
    }

    public BigDecimal getProductioncycle() {
        return productioncycle;
    }

    public void setProductioncycle(BigDecimal productioncycle) {
        this.productioncycle = productioncycle;
    }

    /**
     * The constructor never sets this deprecated field; cycleunitNumber holds the unit instead.
     */
    public long getCycleunitid() {
        return cycleunitid;
    }

    public void setCycleunitid(long cycleunitid) {
        this.cycleunitid = cycleunitid;
    }

    public BigDecimal getDailyproduction() {
        return dailyproduction;
    }

    public void setDailyproduction(BigDecimal dailyproduction) {
        this.dailyproduction = dailyproduction;
    }

    public BigDecimal getPreparetime() {
        return preparetime;
    }

    public void setPreparetime(BigDecimal preparetime) {
        this.preparetime = preparetime;
    }
}
