/*
 * Carries one supply line's ids, rates, sharing group and validity dates. SupplyManager reads
 * these values to group supplies, order them and size the capacity available per day.
 */
package kd.mmc.pfcs.mservice.mainplan.model;

import java.math.BigDecimal;
import java.util.Date;

public class SupplyData {
    /**
     * Together with the scheduling day and the line-sharing group, this keys the shared pool of
     * seconds in SupplyManager.
     */
    private long id;
    private long orgId;
    /**
     * Keys the occupied quantity for supplies without a group, and breaks the final sort tie with
     * the highest id first.
     */
    private long entryId;
    /**
     * Groups supplies together with orgId, and acts as the target resource when changeover loss is
     * looked up.
     */
    private long resourceId;
    private long calendarId;
    /**
     * The rule half of the changeover key. When no rule matches, the loss is zero.
     */
    private long changeoverRuleId;
    /**
     * 日产出率
     */
    private BigDecimal dailyOutput;
    /**
     * 日工作小时数
     */
    private BigDecimal dailyWorkHours;
    /**
     * 每件工时（秒）
     */
    private BigDecimal secondsPerUnit;
    private int entrySeq;
    /**
     * Sorted highest first. As an int it can never be null, so nullsLast in the comparator never
     * takes effect.
     */
    private int outputPerHour;
    /**
     * 产线条目的并行度
     */
    private int productionLineCount;
    private String number;
    /**
     * A blank value means capacity is tracked per entry. The sort only checks for null, so an
     * empty string sorts with the grouped supplies.
     */
    private String lineSharingGroup;
    /**
     * Within each sharing-group rank, a null date sorts ahead of any set date when supplies are
     * chosen.
     */
    private Date effectiveDate;
    private Date expirationDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getChangeoverRuleId() {
        return changeoverRuleId;
    }

    public void setChangeoverRuleId(long changeoverRuleId) {
        this.changeoverRuleId = changeoverRuleId;
    }

    public BigDecimal getDailyOutput() {
        return dailyOutput;
    }

    public void setDailyOutput(BigDecimal dailyOutput) {
        this.dailyOutput = dailyOutput;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public int getProductionLineCount() {
        return productionLineCount;
    }

    public void setProductionLineCount(int productionLineCount) {
        this.productionLineCount = productionLineCount;
    }

    public int getOutputPerHour() {
        return outputPerHour;
    }

    public void setOutputPerHour(int outputPerHour) {
        this.outputPerHour = outputPerHour;
    }

    public BigDecimal getDailyWorkHours() {
        return dailyWorkHours;
    }

    public void setDailyWorkHours(BigDecimal dailyWorkHours) {
        this.dailyWorkHours = dailyWorkHours;
    }

    public String getLineSharingGroup() {
        return lineSharingGroup;
    }

    public void setLineSharingGroup(String lineSharingGroup) {
        this.lineSharingGroup = lineSharingGroup;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public BigDecimal getSecondsPerUnit() {
        return secondsPerUnit;
    }

    public void setSecondsPerUnit(BigDecimal secondsPerUnit) {
        this.secondsPerUnit = secondsPerUnit;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public long getResourceId() {
        return resourceId;
    }

    public int getEntrySeq() {
        return entrySeq;
    }

    public void setEntrySeq(int entrySeq) {
        this.entrySeq = entrySeq;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }
}
