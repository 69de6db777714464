/*
 * Holds one scheduling-exception record of a scheduling solution as a plain bean. Each field
 * carries @ConvertPropertyConfig naming the field id it maps to, with id flagged @PkField and seq
 * flagged @SeqField, and the accessors only read and write the fields. All numeric fields are
 * primitives, so an unset value reads as 0, while the two strings read as null until set.
 */
package kd.mmc.pfcs.service.scheduling.model.metadata;

import kd.mmc.pfcs.common.annotation.ConvertPropertyConfig;
import kd.mmc.pfcs.common.annotation.PkField;
import kd.mmc.pfcs.common.annotation.SeqField;

/**
 *
 * 排产方案的排产异常类。
 */
public class SolutionException {

    @ConvertPropertyConfig(fieldId = "id")
    @PkField
    private long id;


    @ConvertPropertyConfig(fieldId = "seq")
    @SeqField
    private int seq;


    /**
     * Primitive long, so a record whose order was never set reports 0 rather than null.
     */
    @ConvertPropertyConfig(fieldId = "unscheduleorder")
    private long unScheduleOrder;

    @ConvertPropertyConfig(fieldId = "ordersourcebillno")
    private String orderSourceBillNo;

    /**
     * Same int type as UnScheduledOrder's planSeq, so that value can be passed in without
     * conversion.
     */
    @ConvertPropertyConfig(fieldId = "planseq")
    private int planSeq;

    @ConvertPropertyConfig(fieldId = "exceptionmaterial")
    private long exceptionMaterial;

    @ConvertPropertyConfig(fieldId = "exceptionmsg")
    private String exceptionMsg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getUnScheduleOrder() {
        return unScheduleOrder;
    }

    public void setUnScheduleOrder(long unScheduleOrder) {
        this.unScheduleOrder = unScheduleOrder;
    }

    public String getOrderSourceBillNo() {
        return orderSourceBillNo;
    }

    public void setOrderSourceBillNo(String orderSourceBillNo) {
        this.orderSourceBillNo = orderSourceBillNo;
    }

    public int getPlanSeq() {
        return planSeq;
    }

    public void setPlanSeq(int planSeq) {
        this.planSeq = planSeq;
    }

    public long getExceptionMaterial() {
        return exceptionMaterial;
    }

    public void setExceptionMaterial(long exceptionMaterial) {
        this.exceptionMaterial = exceptionMaterial;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

}
