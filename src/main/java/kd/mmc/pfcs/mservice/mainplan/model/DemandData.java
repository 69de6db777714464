/*
 * One demand line read from the merged demand data sources; AssignedOrgDemandData wraps it with
 * the org and quantity it is assigned to.
 */
package kd.mmc.pfcs.mservice.mainplan.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A mutable bean with no validation or equality logic. Every field is a reference type that stays
 * null until set, so readers must null-check each one, including qty and priority.
 */
public class DemandData {
    /**
     * 需求日期
     */
    private Date date;
    private Long orgId;
    private Long unitId;
    /**
     * BigDecimal keeps decimal quantities exact. No scale or sign is enforced, so compare values
     * with compareTo, because equals also compares scale (for example, 1.0 differs from 1.00).
     */
    private BigDecimal qty;
    private Long projectId;
    private Long materialId;
    /**
     * A boxed Integer, so an unset priority is null rather than 0, and any sort on it needs a rule
     * for nulls.
     */
    private Integer priority;
    /**
     * Together with the bill number, bill type, entry id and entry sequence, this field points
     * back to the originating document line. The ids are held as strings, and only the entry
     * sequence is numeric.
     */
    private String sourceBillId;
    private String sourceBillNo;
    private String sourceBillType;
    private String sourceBillEntryId;
    private Integer sourceBillEntrySeq;

    /**
     * Returns the stored Date itself rather than a copy, so changing the returned object changes
     * this demand line's date too.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(String sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public Integer getSourceBillEntrySeq() {
        return sourceBillEntrySeq;
    }

    public void setSourceBillEntrySeq(Integer sourceBillEntrySeq) {
        this.sourceBillEntrySeq = sourceBillEntrySeq;
    }
}
