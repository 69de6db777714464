/*
 * Tracks the scheduling progress of one Order: its assigned production unit, the quantity still to
 * schedule, delay, completion, and how early or late it finishes. The three constructors set only
 * the order plus, depending on the case, a unit and quantity or a quantity and exception message;
 * all other state is filled in through setters. The id is assigned lazily on first read, and
 * copy() starts a fresh record for the same order and unit.
 */
package kd.mmc.pfcs.service.scheduling.model.order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.id.ID;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;

public class UnScheduledOrder {

    private long id;

    private Order order; // 订单

    private ProductionUnit productionUnit; // 产线

    private String exceptionMessage;

    private BigDecimal unscheduledQty; // 待排产数量
    /**
     * Starts at zero while unscheduledQty stays null unless a constructor supplies it, so on a new
     * object only delayQty can be added to without a null check.
     */
    private BigDecimal delayQty = BigDecimal.ZERO;   // 延期数量
    private boolean completed; // 是否完成排产
    private Date completionDate;  // 完成日期
    private int earlyDays;
    private int earlyHours;
    private int earlyMinutes;

    private int lateDays;
    private int lateHours;
    private int lateMinutes;
    private int planSeq;
    private int priority; // 优先级
    private List<ProductionUnit> candidateUnits; // 该单的备选产线

    public UnScheduledOrder(Order order) {
        this.order = order;
    }

    /**
     * Leaves productionUnit null, so getProductionLineId returns 0 for an order built this way.
     */
    public UnScheduledOrder(Order order, BigDecimal unscheduledQty, String exceptionMessage) {
        // 异常订单
        this.order = order;
        this.unscheduledQty = unscheduledQty;
        this.exceptionMessage = exceptionMessage;
    }

    public UnScheduledOrder(Order order, ProductionUnit productionUnit, BigDecimal unscheduledQty) {
        this.order = order;
        this.productionUnit = productionUnit;
        this.unscheduledQty = unscheduledQty;
    }

    /**
     * Uses 0 to mean not yet assigned: the first call draws a new id from ID.genLongId and stores
     * it, and later calls return that same value. There is no setter, so the id stays fixed after
     * the first call.
     */
    public long getId() {
        if (this.id == 0) {
            this.id = ID.genLongId();
        }
        return id;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }

    public ProductionUnit getProductionUnit() {
        return productionUnit;
    }

    public void setProductionUnit(ProductionUnit productionUnit) {
        this.productionUnit = productionUnit;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setUnscheduledQty(BigDecimal unscheduledQty) {
        this.unscheduledQty = unscheduledQty;
    }

    public BigDecimal getUnscheduledQty() {
        return unscheduledQty;
    }

    public void setDelayQty(BigDecimal delayQty) {
        this.delayQty = delayQty;
    }

    public BigDecimal getDelayQty() {
        return delayQty;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompletionDate(Date completionDate) {
        this.completionDate = completionDate;
    }

    public Date getCompletionDate() {
        return completionDate;
    }

    public void setEarlyDays(int earlyDays) {
        this.earlyDays = earlyDays;
    }

    public int getEarlyDays() {
        return earlyDays;
    }

    public void setEarlyHours(int earlyHours) {
        this.earlyHours = earlyHours;
    }

    public int getEarlyHours() {
        return earlyHours;
    }

    public void setEarlyMinutes(int earlyMinutes) {
        this.earlyMinutes = earlyMinutes;
    }

    public int getEarlyMinutes() {
        return earlyMinutes;
    }

    public void setLateDays(int lateDays) {
        this.lateDays = lateDays;
    }

    public int getLateDays() {
        return lateDays;
    }

    public void setLateHours(int lateHours) {
        this.lateHours = lateHours;
    }

    public int getLateHours() {
        return lateHours;
    }

    public void setLateMinutes(int lateMinutes) {
        this.lateMinutes = lateMinutes;
    }

    public int getLateMinutes() {
        return lateMinutes;
    }

    public int getPlanSeq() {
        return planSeq;
    }

    public void setPlanSeq(int planSeq) {
        this.planSeq = planSeq;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public List<ProductionUnit> getCandidateUnits() {
        return candidateUnits;
    }

    public void setCandidateUnits(List<ProductionUnit> candidateUnits) {
        this.candidateUnits = candidateUnits;
    }

    /**
     * Carries over only the order and production unit. The copy gets its own id (generated on its
     * first getId), a null unscheduledQty and exception message, a zero delayQty and default
     * progress fields. The Order and ProductionUnit objects are shared with the original, not
     * duplicated.
     */
    public UnScheduledOrder copy() {
        UnScheduledOrder unScheduledOrder = new UnScheduledOrder(this.order);
        unScheduledOrder.setProductionUnit(this.productionUnit);
        return unScheduledOrder;
    }

    /**
     * Returns 0L when no unit is assigned, otherwise whatever the unit reports as its line id.
     */
    public Long getProductionLineId() {
        return this.productionUnit == null ? Long.valueOf(0L) : this.productionUnit.getProductionLineId();
    }
}
