// Stand-in for the calculation framework's value conversion helpers.
package kd.mpscmm.msplan.calculation.util.convert;

import java.math.BigDecimal;

public class ConvertUtils {

    public static Integer toInteger(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }
}
