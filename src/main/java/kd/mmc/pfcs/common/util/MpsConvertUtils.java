package kd.mmc.pfcs.common.util;

import java.math.BigDecimal;

/**
 * 计划运算取值转换：空值与空白文本转为 0，数字文本按数值转换
 */
public class MpsConvertUtils {

    public static Long toLong(Object value) {
        BigDecimal number = toNumber(value);
        // longValue drops any fraction, so 3.9 becomes 3. intValue below truncates the same way.
        return number == null ? 0L : number.longValue();
    }

    public static Integer toInteger(Object value) {
        BigDecimal number = toNumber(value);
        return number == null ? 0 : number.intValue();
    }

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    public static String toString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    /**
     * A BigDecimal passes through unchanged, and Long, Integer and Short are widened exactly.
     * Anything else, including Double, goes through its trimmed text, so "  12 " gives 12 while
     * text that is not a number throws NumberFormatException. Blank text and null give null, which
     * the callers turn into 0.
     */
    static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }
}
