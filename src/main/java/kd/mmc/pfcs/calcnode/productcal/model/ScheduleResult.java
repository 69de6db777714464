/*
 * Holds one scheduling outcome: the order it belongs to, the line and shift, the date and time
 * window, the scheduled quantities, an exception message and a detail flag. A bill number is
 * fetched from the platform code-rule service every time an order is attached.
 * SchedulePlanSaveModel reads these results to build the saved rows.
 */
package kd.mmc.pfcs.calcnode.productcal.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ScheduleResult implements Serializable {
    String billNO;

    Order order;//订单
    Date scheduleDate;//排产日期
    Date scheduleBeginDate;//排产开始时间-节拍开始时间
    Date scheduleEndDate;//排产结束时间-节拍结束时间

    Long shiftCode;//班次,+生产线为分组条件
    BigDecimal scheduledQty;//排程数量
    BigDecimal scheduledBaseQty;//基本单位数量
    String exception;//异常信息
    BigDecimal usedCapacity;//消耗产能
    Long productLint;//产线

    /**
     * When this is true, the result is skipped by the main row save but still included in the
     * detail records. It has no default, so it must be set before the results are saved.
     */
    Boolean isDetail;//是否是物料毛需求,或是订单中完成多个批次需要多天的子需求

    static String entityKey = "pfcs_schedulplan_s";

    public Order getOrder() {
        return order;
    }

    /**
     * Each call asks the code-rule service for a new number, so setting the order twice uses up
     * two numbers. The order must not be null. A null orgId is passed on as the string "null".
     */
    public void setOrder(Order order) {
        this.order = order;
        String billNo = getBillNo(String.valueOf(order.getOrgId()));
        setBillNO(billNo);
    }

    public Date getScheduleDate() {
        return scheduleDate;
    }

    public void setScheduleDate(Date scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    public Long getShiftCode() {
        return shiftCode;
    }

    public void setShiftCode(Long shiftCode) {
        this.shiftCode = shiftCode;
    }

    public BigDecimal getScheduledQty() {
        return scheduledQty;
    }

    public void setScheduledQty(BigDecimal scheduledQty) {
        this.scheduledQty = scheduledQty;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public BigDecimal getUsedCapacity() {
        return usedCapacity;
    }

    public void setUsedCapacity(BigDecimal usedCapacity) {
        this.usedCapacity = usedCapacity;
    }

    public Long getProductLint() {
        return productLint;
    }

    public void setProductLint(Long productLint) {
        this.productLint = productLint;
    }

    public Date getScheduleBeginDate() {
        return scheduleBeginDate;
    }

    public void setScheduleBeginDate(Date scheduleBeginDate) {
        this.scheduleBeginDate = scheduleBeginDate;
    }

    public Date getScheduleEndDate() {
        return scheduleEndDate;
    }

    public void setScheduleEndDate(Date scheduleEndDate) {
        this.scheduleEndDate = scheduleEndDate;
    }

    public String getBillNO() {
        return billNO;
    }

    public void setBillNO(String billNO) {
        this.billNO = billNO;
    }

    public Boolean getDetail() {
        return isDetail;
    }

    public void setDetail(Boolean detail) {
        isDetail = detail;
    }

    public BigDecimal getScheduledBaseQty() {
        return scheduledBaseQty;
    }

    public void setScheduledBaseQty(BigDecimal scheduledBaseQty) {
        this.scheduledBaseQty = scheduledBaseQty;
    }

    /**
     * Creates an empty object of the schedule plan entity only so the code-rule service has
     * something to generate a number against for the given organisation. The new number is
     * returned and nothing is saved.
     */
    public static String getBillNo(String orgId) {

        DynamicObject generallog = BusinessDataServiceHelper.newDynamicObject(entityKey);
        String newNum = CodeRuleServiceHelper.getNumber(entityKey, generallog, orgId);

        return newNum;
    }


}
