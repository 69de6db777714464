/*
 * Holds one rule entry row of the capacity adjustment bill, loaded and saved by
 * ConvertObjectHelper through the property ids in its annotations. A row bundles a production
 * line's capacity type and the product it covers, the beat and period settings with their units,
 * daily output, preparation hours, line priority and effective period. Most fields have only
 * getters, so they are normally filled by the converter rather than set by callers.
 */
package kd.mmc.pfcs.common.model.po;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.mmc.pfcs.common.annotation.ConvertPropertyConfig;
import kd.mmc.pfcs.common.annotation.SeqField;

/**
 * 产能调整中的一条生产线规则：生产线规则定义的表头与一行生产形式（m_entryentity）。
 */
public class ProductionRule {

    /**
     * When saving, a null or zero seq is written as the rule's 1-based position in the rule entry.
     */
    @SeqField
    @ConvertPropertyConfig(fieldId = "seq")
    private Integer seq;

    @ConvertPropertyConfig(fieldId = "ruleproline")
    private Long ruleProductLine;

    @ConvertPropertyConfig(fieldId = "ruledataid")
    private Long ruleDataId;

    @ConvertPropertyConfig(fieldId = "ruleentryid")
    private Long ruleEntryId;

    /**
     * Holds the stored code of a CapacityTypeEnum, for example "B" for batch capacity.
     * CapacityTypeEnum.get maps the code back to its constant and returns null for a code it does
     * not know.
     */
    @ConvertPropertyConfig(fieldId = "capacitytype")
    private String capacityType;

    @ConvertPropertyConfig(fieldId = "ruleproducttype")
    private String ruleProductType;

    /**
     * Like productUnit and productLinePriority, this field is a primitive. A null value when
     * loading leaves it at 0, so 0 also stands for a value that was never set.
     */
    @ConvertPropertyConfig(fieldId = "ruleproduct")
    private long ruleProduct;

    @ConvertPropertyConfig(fieldId = "beat")
    private BigDecimal beat;

    @ConvertPropertyConfig(fieldId = "beattime")
    private BigDecimal beatTime;

    @ConvertPropertyConfig(fieldId = "timeunit")
    private String timeunit;

    @ConvertPropertyConfig(fieldId = "productperiod")
    private BigDecimal productPeriod;

    @ConvertPropertyConfig(fieldId = "periodunit")
    private String periodUnit;

    @ConvertPropertyConfig(fieldId = "dayoutput")
    private BigDecimal dayoutput;

    @ConvertPropertyConfig(fieldId = "productunit")
    private long productUnit;

    /**
     * This field has no BaseDataField mark. Loading therefore casts the kitresource value itself
     * to Long, rather than reading a kitresource_id property.
     */
    @ConvertPropertyConfig(fieldId = "kitresource")
    private Long resource;

    @ConvertPropertyConfig(fieldId = "productpreparhours")
    private BigDecimal productPrepareHours;

    @ConvertPropertyConfig(fieldId = "workhourunit")
    private String workHourUnit;

    @ConvertPropertyConfig(fieldId = "productlinepriority")
    private int productLinePriority;

    /**
     * The effective period bounds come from the _startdate and _enddate properties. Either bound
     * stays null when the row has no value for it.
     */
    @ConvertPropertyConfig(fieldId = "effectperiod_startdate")
    private Date effectPeriodStartDate;

    @ConvertPropertyConfig(fieldId = "effectperiod_enddate")
    private Date effectPeriodEndDate;

    /**
     * This field has no annotation, so ConvertObjectHelper neither reads nor writes it. It holds
     * only what a caller passes to setResourceList.
     */
    private List<Long> resourceList;

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getRuleProductLine() {
        return ruleProductLine;
    }

    public Long getRuleDataId() {
        return ruleDataId;
    }

    public Long getRuleEntryId() {
        return ruleEntryId;
    }

    public String getCapacityType() {
        return capacityType;
    }

    public String getRuleProductType() {
        return ruleProductType;
    }

    public long getRuleProduct() {
        return ruleProduct;
    }

    public BigDecimal getBeat() {
        return beat;
    }

    public BigDecimal getBeatTime() {
        return beatTime;
    }

    public String getTimeunit() {
        return timeunit;
    }

    public BigDecimal getProductPeriod() {
        return productPeriod;
    }

    public String getPeriodUnit() {
        return periodUnit;
    }

    public BigDecimal getDayoutput() {
        return dayoutput;
    }

    public long getProductUnit() {
        return productUnit;
    }

    public Long getResource() {
        return resource;
    }

    public BigDecimal getProductPrepareHours() {
        return productPrepareHours;
    }

    public String getWorkHourUnit() {
        return workHourUnit;
    }

    public int getProductLinePriority() {
        return productLinePriority;
    }

    public Date getEffectPeriodStartDate() {
        return effectPeriodStartDate;
    }

    public Date getEffectPeriodEndDate() {
        return effectPeriodEndDate;
    }

    public List<Long> getResourceList() {
        return resourceList;
    }

    public void setResourceList(List<Long> resourceList) {
        this.resourceList = resourceList;
    }
}
