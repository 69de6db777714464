/*
 * Maps the work-hour units hour, minute and second to the stored codes A, B and C.
 */
package kd.mmc.pfcs.common.enums.schedule;

/**
 * 工时单位
 */
public enum WorkHourUnitEnum {

    HOUR("A"),     // 小时
    MINUTE("B"),   // 分钟
    SECOND("C");   // 秒

    final String value;

    WorkHourUnitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
