/*
 * Holds the basic inputs of a scheduling request as plain mutable fields. Values are only set and
 * read through the accessors, and nothing checks them, so a date or id that was never set reads as
 * null.
 */
package kd.mmc.pfcs.common.model;

import java.util.Date;

/**
 * 排产基础参数：用户参数、生产组织、生产线、开始日期和计划天数。
 */
public class ScheduleBaseParamModel {

    private Long userOptId;

    private Long productOrg;

    private Long productLine;

    private Date startDate;

    /**
     * Because this is a primitive int, an unset day count reads as 0, while the Long ids stay
     * null.
     */
    private int planDays;

    private Long planScheme;

    public Long getUserOptId() {
        return userOptId;
    }

    public void setUserOptId(Long userOptId) {
        this.userOptId = userOptId;
    }

    public Long getProductOrg() {
        return productOrg;
    }

    public void setProductOrg(Long productOrg) {
        this.productOrg = productOrg;
    }

    public Long getProductLine() {
        return productLine;
    }

    public void setProductLine(Long productLine) {
        this.productLine = productLine;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getPlanDays() {
        return planDays;
    }

    public void setPlanDays(int planDays) {
        this.planDays = planDays;
    }

    public void setPlanScheme(Long planScheme) {
        this.planScheme = planScheme;
    }
}
