/*
 * Lists the capacity types, each keyed by a stored single-letter code, and adds a lookup from a
 * code back to its constant.
 */
package kd.mmc.pfcs.common.enums.schedule;

/**
 * 产能类型
 */
public enum CapacityTypeEnum {

    UNIT("A"),      // 单位工时产能
    BATCH("B"),     // 批次工时产能
    DALIY("C");     // 日产量产能

    final String value;

    CapacityTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Scans values() in order. An unknown or null code matches nothing, so the method returns null
     * instead of throwing.
     */
    public static CapacityTypeEnum get(String value) {
        for (CapacityTypeEnum type : values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
