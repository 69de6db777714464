/*
 * Holds one scheduling result row: which order, line, production unit, shift and time slot
 * received how much quantity, plus sequence numbers and a delay measure. It is a mutable bean
 * filled through setters; nothing is validated or derived except isDeliveredOnTime, which compares
 * the time window's end with the order's demand date.
 */
package kd.mmc.pfcs.service.scheduling.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;

/**
 * 排产结果
 */
public class SchedulingResult {

    private int seq;//排产序列

    private Date demandDate;//需求日期

    private Order order;//订单

    /**
     * Kept apart from the boxed lineId field below; the two are set and read independently and
     * nothing here keeps them equal.
     */
    private long ProductionLineId; //生产线id

    private long ProductionUnitId;  //生产图id

    private TimeWindow timeWindow;//时间窗，排产开始时间-结束时间

    private Long lineId;//生产线id

    private BigDecimal scheduleQty;//排产数量

    /**
     * Null until set, unlike the primitive long fields, which default to 0.
     */
    private BigDecimal delayScheduleQty;//延期排产数量

    private long shiftId;//班次

    private long shiftTimeId;//班次时段

    private long violateTime;//违约时间

    private Date scheduleDate;//排产日期

    private Date scheduleStartTime;//排产开始时间

    private Date scheduleEndTime;//排产结束时间

    /**
     * Boxed, so it reads null until assigned, whereas seq defaults to 0.
     */
    private Integer scheduleSeq;//排产顺序

    private long creatorgid;//创建组织

    private ProductionUnit productionUnit;//生产图

    /**
     * Stored and returned as is; no method here reads it to change behaviour.
     */
    private boolean isOccupied;
    public TimeWindow getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(TimeWindow timeWindow) {
        this.timeWindow = timeWindow;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Date getDemandDate() {
        return demandDate;
    }

    public void setDemandDate(Date demandDate) {
        this.demandDate = demandDate;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public long getProductionLineId() {
        return ProductionLineId;
    }

    public void setProductionLineId(long productionLineId) {
        ProductionLineId = productionLineId;
    }

    public long getProductionUnitId() {
        return ProductionUnitId;
    }

    public void setProductionUnitId(long productionUnitId) {
        ProductionUnitId = productionUnitId;
    }

    public Long getLineId() {
        return lineId;
    }

    public void setLineId(Long lineId) {
        this.lineId = lineId;
    }

    public BigDecimal getScheduleQty() {
        return scheduleQty;
    }

    public void setScheduleQty(BigDecimal scheduleQty) {
        this.scheduleQty = scheduleQty;
    }

    public BigDecimal getDelayScheduleQty() {
        return delayScheduleQty;
    }

    public void setDelayScheduleQty(BigDecimal delayScheduleQty) {
        this.delayScheduleQty = delayScheduleQty;
    }

    /**
     * Returns the primitive shiftId boxed into a Long, so the result is never null and an unset
     * shift reads as 0.
     */
    public Long getShiftId() {
        return shiftId;
    }

    public void setShiftId(long shiftId) {
        this.shiftId = shiftId;
    }

    public long getShiftTimeId() {
        return shiftTimeId;
    }

    public void setShiftTimeId(long shiftTimeId) {
        this.shiftTimeId = shiftTimeId;
    }

    public long getViolateTime() {
        return violateTime;
    }

    public void setViolateTime(long violateTime) {
        this.violateTime = violateTime;
    }

    public Date getScheduleDate() {
        return scheduleDate;
    }

    public void setScheduleDate(Date scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    public Date getScheduleStartTime() {
        return scheduleStartTime;
    }

    public void setScheduleStartTime(Date scheduleStartTime) {
        this.scheduleStartTime = scheduleStartTime;
    }

    public Date getScheduleEndTime() {
        return scheduleEndTime;
    }

    public void setScheduleEndTime(Date scheduleEndTime) {
        this.scheduleEndTime = scheduleEndTime;
    }

    public Integer getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(Integer scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }

    /**
     * Requires order to be set first, since its demand date is read before anything else. Returns
     * true when the order has no demand date or no time window was assigned; otherwise the slot is
     * on time when its end is not after the demand date, so an end of 18:00 against a demand of
     * 18:00 gives true and an end of 18:01 gives false. The result's own demandDate field is not
     * consulted.
     */
    public boolean isDeliveredOnTime() {
        if (this.order.getDemandDate() == null || this.timeWindow == null) return true;
        return !this.timeWindow.getEndTime().after(this.order.getDemandDate());
    }

    public long getCreatorgid() {
        return creatorgid;
    }

    public void setCreatorgid(long creatorgid) {
        this.creatorgid = creatorgid;
    }

    public ProductionUnit getProductionUnit() {
        return productionUnit;
    }

    public void setProductionUnit(ProductionUnit productionUnit) {
        this.productionUnit = productionUnit;
    }


    public void setOccupied(boolean occupied) {
        isOccupied = occupied;
    }

    public boolean isOccupied() {
        return isOccupied;
    }
}
