/*
 * Records what a production line has in process: the order, the date and shift, the in-process
 * resource id and the auxiliary resources in use. A flag marks whether the entry came from initial
 * material.
 */
package kd.mmc.pfcs.service.scheduling.model.info;

import java.util.Date;
import java.util.List;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;

/**
 * 产线在制信息
 */
public class WipInfo {

    private boolean initial; // 是否来自初始物料
    /**
     * The primitive long fields default to 0 when unset, so an unset id cannot be told apart from
     * an id of 0.
     */
    private long orderId; // 在制订单
    private Date date; // 日期
    private long shiftId; // 班次
    private long resourceId; // 在制物料
    /**
     * The caller's list is kept without copying, and it stays null until set.
     */
    private List<Resource> resources; // 在用辅助资源

    public boolean isInitial() {
        return initial;
    }

    public void setInitial(boolean initial) {
        this.initial = initial;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getShiftId() {
        return shiftId;
    }

    public void setShiftId(long shiftId) {
        this.shiftId = shiftId;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }
}
