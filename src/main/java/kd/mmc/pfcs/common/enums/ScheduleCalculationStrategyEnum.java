/*
 * Lists the schedule calculation strategies, each with the single-letter code that is stored for
 * it. Priority calculation, code "A", is the only one.
 */
package kd.mmc.pfcs.common.enums;

/**
 * 排程计算策略
 */
public enum ScheduleCalculationStrategyEnum {

    PRIORITY_CALCULATION("A");     // 优先级计算

    final String value;

    ScheduleCalculationStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
