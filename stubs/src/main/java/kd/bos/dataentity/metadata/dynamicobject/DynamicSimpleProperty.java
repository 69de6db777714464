// Stand-in for the platform's one-column property: name, column, value type and default value.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    private final Class<?> propertyType;
    private final Object defaultValue;

    public DynamicSimpleProperty(String name, String alias, Class<?> propertyType, Object defaultValue) {
        super(name, alias);
        this.propertyType = propertyType;
        this.defaultValue = convert(defaultValue, propertyType);
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** Converts a value to the given type: numbers, "1"/"true" flags, dates as text or epoch millis. */
    public static Object convert(Object v, Class<?> type) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || type == null || type == Object.class) {
            return v;
        }
        if (type == String.class) {
            return v.toString();
        }
        if (type == Boolean.class) {
            if (v instanceof Boolean) {
                return v;
            }
            if (v instanceof Number) {
                return ((Number) v).doubleValue() != 0;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (type == Date.class) {
            if (v instanceof Date) {
                return new Date(((Date) v).getTime());
            }
            if (v instanceof Number) {
                return new Date(((Number) v).longValue());
            }
            String s = v.toString().trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Not a date: " + s, e);
            }
        }
        if (v instanceof Boolean) {
            v = ((Boolean) v) ? 1 : 0;
        }
        String s = v.toString().trim();
        if (type == BigDecimal.class) {
            return v instanceof BigDecimal ? v : new BigDecimal(s.isEmpty() ? "0" : s);
        }
        if (type == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : (s.isEmpty() ? 0L : new BigDecimal(s).longValue());
        }
        if (type == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : (s.isEmpty() ? 0 : new BigDecimal(s).intValue());
        }
        return v;
    }
}
