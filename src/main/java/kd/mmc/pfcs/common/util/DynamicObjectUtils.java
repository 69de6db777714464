/*
 * Compares one field of two entity objects after normalizing both values, so values of different
 * types that hold the same data still match.
 */
package kd.mmc.pfcs.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DynamicObject 工具
 */
public class DynamicObjectUtils {

    /**
     * 比较两个对象同一字段的值：基础资料比较主键，数值忽略精度，日期比较时间
     */
    public static boolean fieldValueEquals(DynamicObject dyn1, DynamicObject dyn2, String field) {
        Object value1 = normalize(dyn1.get(field));
        Object value2 = normalize(dyn2.get(field));
        if (value1 instanceof BigDecimal && value2 instanceof BigDecimal) {
            return ((BigDecimal) value1).compareTo((BigDecimal) value2) == 0;
        }
        return Objects.equals(value1, value2);
    }

    /**
     * The primary key is taken from base data first and then normalized, so a Long key of 7
     * matches a plain Integer of 7. Each Number becomes a BigDecimal built from its text, and each
     * Date becomes epoch milliseconds. For example, 5 and 5.00 compare equal, and two null values
     * are equal.
     */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }
}
