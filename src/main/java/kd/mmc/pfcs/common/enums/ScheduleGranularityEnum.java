/*
 * Lists the scheduling granularity options with their stored codes. Shift granularity, code "A",
 * is the only one.
 */
package kd.mmc.pfcs.common.enums;

/**
 * 计划排产粒度
 */
public enum ScheduleGranularityEnum {

    CLASS("A");     // 班次

    final String value;

    ScheduleGranularityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
