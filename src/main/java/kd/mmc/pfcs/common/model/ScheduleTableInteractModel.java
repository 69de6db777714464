/*
 * Carries the id of the schedule plan that a table interaction acts on. The id stays null until it
 * is set.
 */
package kd.mmc.pfcs.common.model;

/**
 * 排产计划表格交互模型
 */
public class ScheduleTableInteractModel {

    /** 排产计划ID */
    private Long planId;

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }
}
