/*
 * Models the root of the capacity adjustment bill. The class-level annotation names the entity
 * that ConvertObjectHelper.convertToDynamicObject creates. Its two lists map to the rule entry and
 * the calendar entry, and each row is converted through ProductionRule or ProductionCalendar in
 * turn.
 */
package kd.mmc.pfcs.common.model.po;

import java.util.List;

import kd.mmc.pfcs.common.annotation.ConvertPropertyConfig;
import kd.mmc.pfcs.common.annotation.PkField;

/**
 * 产能调整（pfcs_schedule_capaadjust）：某用户参数、某生产组织下各生产线的规则与日历。
 */
@ConvertPropertyConfig(fieldId = "pfcs_schedule_capaadjust")
public class ProductionCapacityRule {

    /**
     * This is the primary key. When saving, a null or 0 id is not written at all, so the new
     * entity object keeps the id value it already has.
     */
    @PkField
    @ConvertPropertyConfig(fieldId = "id")
    private Long id;

    @ConvertPropertyConfig(fieldId = "productorg")
    private Long productOrg;

    @ConvertPropertyConfig(fieldId = "useroptid")
    private Long userOptId;

    /**
     * When saving, rules and calendar days are added as entry rows in list order. Any row whose
     * seq is empty is numbered from 1 in that order.
     */
    @ConvertPropertyConfig(fieldId = "ruleentity")
    private List<ProductionRule> ruleList;

    @ConvertPropertyConfig(fieldId = "calendarentity")
    private List<ProductionCalendar> calendarList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProductOrg() {
        return productOrg;
    }

    public void setProductOrg(Long productOrg) {
        this.productOrg = productOrg;
    }

    public Long getUserOptId() {
        return userOptId;
    }

    public void setUserOptId(Long userOptId) {
        this.userOptId = userOptId;
    }

    public List<ProductionRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<ProductionRule> ruleList) {
        this.ruleList = ruleList;
    }

    public List<ProductionCalendar> getCalendarList() {
        return calendarList;
    }

    public void setCalendarList(List<ProductionCalendar> calendarList) {
        this.calendarList = calendarList;
    }
}
