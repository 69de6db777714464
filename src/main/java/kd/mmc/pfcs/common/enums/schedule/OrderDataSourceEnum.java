/*
 * Lists the order data sources with their stored codes. The system source, code "A", is the only
 * one.
 */
package kd.mmc.pfcs.common.enums.schedule;

/**
 * 订单数据来源
 */
public enum OrderDataSourceEnum {

    SYS("A");      // 系统

    final String value;

    OrderDataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
