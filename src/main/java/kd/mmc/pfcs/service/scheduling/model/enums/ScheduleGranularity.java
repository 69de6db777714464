/*
 * Maps the stored codes A, B and C to shift, day and batch granularity. get falls back to SHIFT
 * for any unknown code, including null.
 */
package kd.mmc.pfcs.service.scheduling.model.enums;

/**
 * 排程精度
 */
public enum ScheduleGranularity {

    SHIFT("A"),     // 班次精度
    DAY("B"),       // 天
    BATCH("C");     // 批次精度

    final String value;

    ScheduleGranularity(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static ScheduleGranularity get(String value) {
        for (ScheduleGranularity scheduleGranularity : values()) {
            if (scheduleGranularity.getValue().equals(value)) {
                return scheduleGranularity;
            }
        }
        return ScheduleGranularity.SHIFT;
    }
}
