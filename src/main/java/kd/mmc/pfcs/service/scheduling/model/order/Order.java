/*
 * Carries one production order as the scheduler sees it, covering its identity, organisations,
 * material and units, originating source bill, demand and specified dates, quantities, schedule
 * status and exception message. It has no behaviour beyond getters and setters, which store and
 * return values as given. UnScheduledOrder wraps an Order to track scheduling progress in fields
 * of its own, so the wrapper never updates the quantity and priority held here.
 */
package kd.mmc.pfcs.service.scheduling.model.order;

import java.math.BigDecimal;
import java.util.Date;

import kd.mmc.pfcs.common.enums.schedule.OrderDataSourceEnum;

/**
 * 生产订单实体
 *
 */
public class Order {
    private Long id;
    // 分录Id
    private Long entryId;
    private String billNo; // 单据号
    private Long productOrgId; // 生产组织Id
    private Long demandOrgId; // 需求组织Id
    /**
     * auxiliary, configure and trackNumber are public, so code may assign them directly as well as
     * through their setters; both paths write the same field.
     */
    public Long auxiliary;
    public Long configure;
    public Long trackNumber;
    private String sourceBillNo; // 来源单据号
    private Long sourceBillId; // 来源单据Id
    /**
     * Primitive int, so it is 0 until set, whereas sourceOrderSeq is an Integer that stays null
     * until set.
     */
    private int sourceSeq; // 来源单据序号
    private Long sourcebillEntryId; // 来源单据分录Id
    private Long materielId;  // 物料
    private Long baseUnitId;  // 基本单位
    private Date demandDate; // 需求日期
    private String scheduleStatus; // 排产状态
    /**
     * Typed as OrderDataSourceEnum, while SolutionScheduleEntity keeps its data source as a
     * String, so copying between them needs an explicit conversion.
     */
    private OrderDataSourceEnum dataSource; // 数据来源
    private String sourceBillType; // 来源单据类型
    private String sourceEntity; // 来源实体
    private String exceptionMessage; // 异常信息
    private Long projectId; // 项目号
    private Long ctxId;
    private BigDecimal orderQty; // 订单数量
    private Long sourceUnitId;
    private BigDecimal orderBaseQty; // 订单基本单位数量
    private Integer sourceOrderSeq;  // 来源订单序号
    /**
     * Separate from UnScheduledOrder's own unscheduledQty: the wrapper's constructors take a
     * quantity argument and never read or write this field.
     */
    private BigDecimal unscheduledQty;
    private Long specifiedLineId; // 指定产线
    private Date specifiedDate; // 指定日期
    /**
     * Nullable Integer, whereas UnScheduledOrder.setPriority takes an int, so passing
     * getPriority() there while it is null throws NullPointerException on unboxing.
     */
    private Integer priority;  // 优先级

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getUnscheduledQty() {
        return unscheduledQty;
    }

    public void setUnscheduledQty(BigDecimal unscheduledQty) {
        this.unscheduledQty = unscheduledQty;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAuxiliary() {
        return auxiliary;
    }

    public void setAuxiliary(Long auxiliary) {
        this.auxiliary = auxiliary;
    }

    public Long getConfigure() {
        return configure;
    }

    public void setConfigure(Long configure) {
        this.configure = configure;
    }

    public Long getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Long trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getProductOrgId() {
        return productOrgId;
    }

    public void setProductOrgId(Long productOrgId) {
        this.productOrgId = productOrgId;
    }

    public Long getDemandOrgId() {
        return demandOrgId;
    }

    public void setDemandOrgId(Long demandOrgId) {
        this.demandOrgId = demandOrgId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    /**
     * Returns 0 for an order whose source sequence was never set, so an unset value cannot be told
     * apart from an explicit 0.
     */
    public int getSourceSeq() {
        return sourceSeq;
    }

    public void setSourceSeq(int sourceSeq) {
        this.sourceSeq = sourceSeq;
    }

    /**
     * The accessor names use a lowercase b, so callers must use getSourcebillEntryId, not
     * getSourceBillEntryId as on SolutionScheduleEntity.
     */
    public Long getSourcebillEntryId() {
        return sourcebillEntryId;
    }

    public void setSourcebillEntryId(Long sourcebillEntryId) {
        this.sourcebillEntryId = sourcebillEntryId;
    }

    public Long getMaterielId() {
        return materielId;
    }

    public void setMaterielId(Long materielId) {
        this.materielId = materielId;
    }

    public Long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(Long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    /**
     * Returns the stored Date instance, not a copy, so changing it changes this order's demand
     * date.
     */
    public Date getDemandDate() {
        return demandDate;
    }

    public void setDemandDate(Date demandDate) {
        this.demandDate = demandDate;
    }

    public String getScheduleStatus() {
        return scheduleStatus;
    }

    public void setScheduleStatus(String scheduleStatus) {
        this.scheduleStatus = scheduleStatus;
    }

    public OrderDataSourceEnum getDataSource() {
        return dataSource;
    }

    public void setDataSource(OrderDataSourceEnum dataSource) {
        this.dataSource = dataSource;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getCtxId() {
        return ctxId;
    }

    public void setCtxId(Long ctxId) {
        this.ctxId = ctxId;
    }

    /**
     * orderQty and orderBaseQty are set independently; this class does not convert between the
     * source unit and the base unit.
     */
    public BigDecimal getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(BigDecimal orderQty) {
        this.orderQty = orderQty;
    }

    public Long getSourceUnitId() {
        return sourceUnitId;
    }

    public void setSourceUnitId(Long sourceUnitId) {
        this.sourceUnitId = sourceUnitId;
    }

    public BigDecimal getOrderBaseQty() {
        return orderBaseQty;
    }

    public void setOrderBaseQty(BigDecimal orderBaseQty) {
        this.orderBaseQty = orderBaseQty;
    }

    /**
     * Null when no line was specified; the setter accepts null to clear it.
     */
    public Long getSpecifiedLineId() {
        return specifiedLineId;
    }

    public void setSpecifiedLineId(Long specifiedLineId) {
        this.specifiedLineId = specifiedLineId;
    }

    public Date getSpecifiedDate() {
        return specifiedDate;
    }

    public void setSpecifiedDate(Date specifiedDate) {
        this.specifiedDate = specifiedDate;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getSourceOrderSeq() {
        return sourceOrderSeq;
    }

    public void setSourceOrderSeq(Integer sourceOrderSeq) {
        this.sourceOrderSeq = sourceOrderSeq;
    }
}
