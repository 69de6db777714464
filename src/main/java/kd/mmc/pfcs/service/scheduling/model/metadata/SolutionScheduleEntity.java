/*
 * Holds one schedule-entry row of a scheduling solution as a mutable bean whose fields are tied,
 * through @ConvertPropertyConfig, to the field ids named in each annotation. Fields that also
 * carry @BaseDataField are flagged as base-data references, and most of these are Long ids. Every
 * field uses a wrapper type, so unlike SolutionException an unset value is null, except for the
 * handful given explicit 0 defaults. The accessors do no validation, conversion or copying:
 * setters store what they receive, null included, and getters return the stored object, so a
 * returned Date is the same mutable instance the entity holds.
 */
package kd.mmc.pfcs.service.scheduling.model.metadata;

import java.math.BigDecimal;
import java.util.Date;

import kd.mmc.pfcs.common.annotation.BaseDataField;
import kd.mmc.pfcs.common.annotation.ConvertPropertyConfig;

public class SolutionScheduleEntity {

    private Long id;

    @ConvertPropertyConfig(fieldId = "seq")
    private Integer seq;

    /**
     * Starts at 0L rather than null, so getEntrymodifier returns 0 until a setter call replaces
     * it; setEntrymodifier(null) removes that default.
     */
    @BaseDataField
    @ConvertPropertyConfig(fieldId = "entrymodifier")
    private Long entrymodifier=0L;

    @ConvertPropertyConfig(fieldId = "entrymodifytime")
    private Date entrymodifytime;

    @BaseDataField
    @ConvertPropertyConfig(fieldId = "materiel")
    private Long materiel;

    @BaseDataField
    @ConvertPropertyConfig(fieldId = "scheduleline")
    private Long scheduleLine;

    /**
     * The mapped field id is the annotation string, spelled shitfclass, not the Java field name,
     * so it must be kept exactly as written when the field is renamed.
     */
    @BaseDataField
    @ConvertPropertyConfig(fieldId = "shitfclass")
    private Long shitfClass;

    @BaseDataField
    @ConvertPropertyConfig(fieldId = "resource")
    private Long resource;

    @ConvertPropertyConfig(fieldId = "scheduledate")
    private Date scheduleDate;

    @ConvertPropertyConfig(fieldId = "scheduleseq")
    private Integer scheduleSeq;

    @BaseDataField
    @ConvertPropertyConfig(fieldId = "unit")
    private Long unit;

    @ConvertPropertyConfig(fieldId = "biztype")
    private String bizType;

    @BaseDataField
    @ConvertPropertyConfig(fieldId = "productorg")
    private Long productOrg;

    @BaseDataField
    @ConvertPropertyConfig(fieldId = "demandorg")
    private Long demandOrg;

    /**
     * auxiliary and trackNumber default to 0L, so their getters return 0 rather than null until
     * set, unlike the other base-data ids such as materiel or unit.
     */
    @BaseDataField
    @ConvertPropertyConfig(fieldId = "auxiliary")
    private Long auxiliary=0L;

    @BaseDataField
    @ConvertPropertyConfig(fieldId = "tracknumber")
    private Long trackNumber=0L;

    @ConvertPropertyConfig(fieldId = "demanddate")
    private Date demandDate;

    @ConvertPropertyConfig(fieldId = "starttime")
    private Date startTime;

    @ConvertPropertyConfig(fieldId = "endtime")
    private Date endTime;

    @BaseDataField
    @ConvertPropertyConfig(fieldId = "sourcebilltype")
    private String sourceBillType;

    @ConvertPropertyConfig(fieldId = "sourcebillno")
    private String sourceBillNo;

    /**
     * The three source-bill references default to 0, so an entry built without a source bill
     * reports 0 for its id, seq and entry id, whereas the sourceOrder fields below stay null.
     */
    @ConvertPropertyConfig(fieldId = "sourcebillid")
    private Long sourceBillId=0L;

    @ConvertPropertyConfig(fieldId = "sourceseq")
    private Integer sourceSeq=0;

    @ConvertPropertyConfig(fieldId = "sourcebillentryid")
    private Long sourceBillEntryId=0L;

    @BaseDataField
    @ConvertPropertyConfig(fieldId = "baseunit")
    private Long baseUnit;

    @ConvertPropertyConfig(fieldId = "datasource")
    private String dataSource;

    @ConvertPropertyConfig(fieldId = "remark")
    private String remark;

    /**
     * scheduleQty, orderQty and scheduleBaseQty are independent BigDecimals; nothing in this class
     * derives the base quantity from the others or checks that the scheduled amount stays within
     * the order amount.
     */
    @ConvertPropertyConfig(fieldId = "scheduleqty")
    private BigDecimal scheduleQty;

    @ConvertPropertyConfig(fieldId = "orderqty")
    private BigDecimal orderQty;

    @ConvertPropertyConfig(fieldId = "schedulebaseqty")
    private BigDecimal scheduleBaseQty;

    @BaseDataField
    @ConvertPropertyConfig(fieldId = "sourceorderid")
    private Long sourceOrderId;

    @ConvertPropertyConfig(fieldId = "sourceorderseq")
    private Integer sourceOrderSeq;

    @ConvertPropertyConfig(fieldId = "sourceorderentryid")
    private Long sourceOrderEntryId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getEntrymodifier() {
        return entrymodifier;
    }

    public void setEntrymodifier(Long entrymodifier) {
        this.entrymodifier = entrymodifier;
    }

    /**
     * Returns the held Date itself, so mutating the result also changes this entity's modify time;
     * the same holds for every Date getter here.
     */
    public Date getEntrymodifytime() {
        return entrymodifytime;
    }

    public void setEntrymodifytime(Date entrymodifytime) {
        this.entrymodifytime = entrymodifytime;
    }

    public Long getMateriel() {
        return materiel;
    }

    public void setMateriel(Long materiel) {
        this.materiel = materiel;
    }

    public Long getScheduleLine() {
        return scheduleLine;
    }

    public void setScheduleLine(Long scheduleLine) {
        this.scheduleLine = scheduleLine;
    }

    public Long getShitfClass() {
        return shitfClass;
    }

    public void setShitfClass(Long shitfClass) {
        this.shitfClass = shitfClass;
    }

    public Long getResource() {
        return resource;
    }

    public void setResource(Long resource) {
        this.resource = resource;
    }

    public Date getScheduleDate() {
        return scheduleDate;
    }

    public void setScheduleDate(Date scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    public Integer getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(Integer scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public Long getProductOrg() {
        return productOrg;
    }

    public void setProductOrg(Long productOrg) {
        this.productOrg = productOrg;
    }

    public Long getDemandOrg() {
        return demandOrg;
    }

    public void setDemandOrg(Long demandOrg) {
        this.demandOrg = demandOrg;
    }

    public Long getAuxiliary() {
        return auxiliary;
    }

    public void setAuxiliary(Long auxiliary) {
        this.auxiliary = auxiliary;
    }

    /**
     * Returns 0 on a fresh entity because of the field default, but null after
     * setTrackNumber(null).
     */
    public Long getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Long trackNumber) {
        this.trackNumber = trackNumber;
    }

    public Date getDemandDate() {
        return demandDate;
    }

    public void setDemandDate(Date demandDate) {
        this.demandDate = demandDate;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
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
     * Unboxing this to int works on a fresh entity (default 0) but throws NullPointerException
     * once setSourceSeq(null) has been called.
     */
    public Integer getSourceSeq() {
        return sourceSeq;
    }

    public void setSourceSeq(Integer sourceSeq) {
        this.sourceSeq = sourceSeq;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public Long getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(Long baseUnit) {
        this.baseUnit = baseUnit;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns the stored BigDecimal unchanged, with no scale or rounding applied, or null if it
     * was never set.
     */
    public BigDecimal getScheduleQty() {
        return scheduleQty;
    }

    public void setScheduleQty(BigDecimal scheduleQty) {
        this.scheduleQty = scheduleQty;
    }

    public BigDecimal getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(BigDecimal orderQty) {
        this.orderQty = orderQty;
    }

    public BigDecimal getScheduleBaseQty() {
        return scheduleBaseQty;
    }

    public void setScheduleBaseQty(BigDecimal scheduleBaseQty) {
        this.scheduleBaseQty = scheduleBaseQty;
    }

    public Long getSourceOrderId() {
        return sourceOrderId;
    }

    public void setSourceOrderId(Long sourceOrderId) {
        this.sourceOrderId = sourceOrderId;
    }

    /**
     * May return null, because sourceOrderSeq has no default; unbox with care.
     */
    public Integer getSourceOrderSeq() {
        return sourceOrderSeq;
    }

    public void setSourceOrderSeq(Integer sourceOrderSeq) {
        this.sourceOrderSeq = sourceOrderSeq;
    }

    public Long getSourceOrderEntryId() {
        return sourceOrderEntryId;
    }

    public void setSourceOrderEntryId(Long sourceOrderEntryId) {
        this.sourceOrderEntryId = sourceOrderEntryId;
    }

}
