/*
 * Tracks how much of one unscheduled order is still left to schedule. It also keeps flags for the
 * order's initial state, whether it produced surplus results and whether it is constrained. The
 * remaining quantity starts at the order's unscheduled quantity and callers lower it through
 * setRemainingQty. SchedulingManager caches one instance per order, so these changes persist
 * across scheduling steps.
 */
package kd.mmc.pfcs.service.scheduling.model.capacity;

import java.math.BigDecimal;

import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;

/**
 * 订单排程状态和剩余排程数量
 */
public class OrderCapacity {

    /* 订单初始状态标识 */
    private boolean init;

    /* 订单产生多余排程结果 */
    private boolean hasSurplus;

    /* 是否受约束 */
    private boolean constrained;

    /* 剩余排程数量 */
    private BigDecimal remainingQty;

    private final UnScheduledOrder unScheduledOrder;

    public OrderCapacity(UnScheduledOrder unScheduledOrder) {
        this.unScheduledOrder = unScheduledOrder;
        this.remainingQty = unScheduledOrder.getUnscheduledQty();
    }

    public long getId() {
        Long id = unScheduledOrder.getOrder().getEntryId();
        // Falls back to 0 when the order has no entry id, so a missing id never fails on unboxing.
        return id != null ? id : 0L;
    }

    public long getMaterialId() {
        Long mid = unScheduledOrder.getOrder().getMaterielId();
        return mid != null ? mid : 0L;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isHasSurplus() {
        return hasSurplus;
    }

    public void setHasSurplus(boolean hasSurplus) {
        this.hasSurplus = hasSurplus;
    }

    public boolean isConstrained() {
        return constrained;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public UnScheduledOrder getUnScheduledOrder() {
        return unScheduledOrder;
    }

    public BigDecimal getRemainingQty() {
        return remainingQty;
    }

    public void setRemainingQty(BigDecimal remainingQty) {
        this.remainingQty = remainingQty;
    }

    public boolean isAvailable() {
        // True only for a strictly positive remaining quantity. Zero or negative means nothing is
        // left, and a null quantity throws.
        return remainingQty.compareTo(BigDecimal.ZERO) > 0;
    }

}
